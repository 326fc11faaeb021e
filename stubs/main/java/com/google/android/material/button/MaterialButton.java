/* Stand-in for the Material button: layout to restore, icon size. */
package com.google.android.material.button;
public class MaterialButton extends android.widget.Button {
    public android.view.ViewGroup.LayoutParams I; public int F,iconSize; public MaterialButton(android.content.Context c){super(c);}
    public void setIconSize(int s){if(iconSize!=s){iconSize=s;requestLayout();}} }
