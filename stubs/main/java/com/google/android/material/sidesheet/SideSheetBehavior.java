/* Stand-in for the Material side sheet behaviour: settles its sheet. */
package com.google.android.material.sidesheet;
import android.view.View;
public class SideSheetBehavior { public java.lang.ref.Reference<View> p;
    public void t(View v,int s,boolean animate){if(s==3||s==5)v.setVisibility(s==3?View.VISIBLE:View.GONE);} }
