/* Stand-in for a lifecycle owner (2: started): its registry tells observers. */
package support;
import java.util.function.IntConsumer;
public class RegistryOwner { public int state; public final Registry registry=new Registry();
    public class Registry { public final java.util.List<IntConsumer> observers=new java.util.ArrayList<>(); public void a(IntConsumer o){observers.add(o);o.accept(state);} } }
