package org.mitre.jsip.util;

import java.util.ArrayList;
import java.util.TimerTask;

/**
 * TimerTask that activates every registered PollTask each time the Timer runs it.
 */
public class PollAgent extends TimerTask {

   private ArrayList tasks = new ArrayList();

   public PollAgent() {
      super();
   }

   public void addTask(PollTask pollTask) {
      if (pollTask == null) {
	 return;
      }
      // the task will be activated regularly
      
      // get access to the list
      synchronized (this) {
	 tasks.add(pollTask);
      }
   }

   // this occurs regularly
   
   public void run() {
      // first get a list of tasks so we don't have to hold the lock anymore
      
      ArrayList list = null;
      
      synchronized (this) {
	 // Runs on a copy, so tasks can be added during activation without holding the lock. A task
	 // added mid-run first runs on the next run.
	 list = (ArrayList)(tasks.clone());
      }

      // if the list is not empty...
      
      if (list != null && list.size() > 0) {
	 // ... execute all of the tasks in the list
	 for (int i = 0; i < list.size(); i++) {
	    PollTask task = (PollTask)list.get(i);

	    // An exception thrown here skips the remaining tasks and ends the Timer's thread.
	    task.activate();
	 }
      }
   }
}
