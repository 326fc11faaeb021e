/* Stand-in for a list popup window. */
package widget;
public class PopupListWindow { public DropDownList dropDownList; }
