package app.core;

import java.util.Hashtable;

public final class TaskRegistry
{
    private static Hashtable tasks = new Hashtable();

    public static void completeTask(int taskId)
    {
        Task t = null;
        Integer key = new Integer(12345678);
        // An unknown key only logs and returns, leaving the table untouched.
        if ((t = (Task)tasks.get(key)) == null) {
            System.out.println("the task is null!!! ==>" + 12345678);
            return;
        }

        long time = System.currentTimeMillis();
        System.out.println("action with id=" + 12345678 + " took " + time + " ms.");
        // Once removed, a second call for the same key takes the null branch above.
        tasks.remove(key);
    }
}
