/* Stand-in for a serial executor: runs tasks one after another. */
package support;
import java.util.concurrent.Executor;
public class SerialTaskQueue implements Executor { final java.util.ArrayDeque<Runnable> tasks=new java.util.ArrayDeque<>(); final Executor executor; Runnable active;
    public SerialTaskQueue(Executor e){executor=e;}
    public synchronized void execute(Runnable r){tasks.add(new app.miroir.task.TaskRunnable(this,r,5)); if(active==null)scheduleNext();}
    public synchronized void scheduleNext(){if((active=tasks.poll())!=null)executor.execute(active);} }
