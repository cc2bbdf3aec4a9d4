// Stand-in for anjlab's android-inapp-billing-v3 (a client of a billing service, not rebuilt): the
// details of a purchase. This stand-in sells nothing, so it holds none.
package com.anjlab.android.iab.v3;

public class TransactionDetails {
}
