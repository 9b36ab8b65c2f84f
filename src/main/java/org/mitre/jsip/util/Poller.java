package org.mitre.jsip.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Poller {
   
   private Timer pollTimer;
   private PollAgent pollAgent;
   private Date lastScheduledEvent;

   /**
    * Nothing is scheduled until schedule is called.
    */
   public Poller(PollAgent pollAgent) {
      this.pollAgent = pollAgent;
      lastScheduledEvent = new Date();
      pollTimer = new Timer();
   }

   public Poller(PollAgent pollAgent, long delay) {
      this(pollAgent, new Date(), delay);
   }

   public Poller(PollAgent pollAgent, Date startTime, long delay) {
      this.pollAgent = pollAgent;
      lastScheduledEvent = startTime;
      pollTimer = new Timer();
      // Repeats every delay milliseconds starting at startTime. At fixed rate, runs that start
      // late are caught up rather than skipped.
      pollTimer.scheduleAtFixedRate(pollAgent, startTime, delay); 
   }

   public void schedule(Date time) {
      if (time == null) {
	 return;
      }

      // if the time falls on the same date as the last event, ignore
         
      synchronized (this) {
	 // Dates are compared as locale-formatted calendar days. A request for 17:00 is ignored if the
	 // last event was at 09:00 the same day.
	 if (!(DateFormat.getDateInstance().format(time)).equals(DateFormat.getDateInstance().format(lastScheduledEvent))) {
	    // cancel any scheduled tasks

	    pollAgent.cancel();

	    // schedule the next poll
      
	    lastScheduledEvent = time;
	    pollTimer.cancel();
	    pollTimer = new Timer();
	    // a TimerTask runs on one schedule only: the agent runs from a new one
	    pollTimer.schedule(new TimerTask() {
		  public void run() {
		     pollAgent.run();
		  }
	       }, time);
	 }
      }
   }

   /**
    * Ends the Timer's thread, after which this Poller cannot schedule again.
    */
   public void cancel() {
      pollTimer.cancel();
   }
}
