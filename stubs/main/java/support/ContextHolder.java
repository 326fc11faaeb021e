/* Stand-in for a Context holder. */
package support;
public class ContextHolder { public final android.content.Context context; public ContextHolder(android.content.Context c){context=c;} }
