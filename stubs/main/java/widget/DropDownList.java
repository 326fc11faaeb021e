/* Stand-in for a popup's drop-down list. */
package widget;
public class DropDownList extends android.widget.ListView { public boolean selectionHidden; public DropDownList(android.content.Context c){super(c);}
    public void setListSelectionHidden(boolean h){selectionHidden=h;invalidate();} }
