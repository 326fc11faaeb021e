/* Stand-in for the back-press observer: joins the dispatcher once started. */
package androidx.activity;
public class g implements java.util.function.IntConsumer { final F_2 d; public g(F_2 d,support.RegistryOwner o){this.d=d;}
    public void accept(int state){if(state>=2&&!d.observers.contains(this))d.observers.add(this);} }
