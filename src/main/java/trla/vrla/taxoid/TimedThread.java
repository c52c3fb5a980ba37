/*
 * Runs a background loop that wakes every 500 ms and, while registered and not paused, acts on
 * every 14th tick (about 7 seconds). On each such tick it posts timer messages to the shared queue
 * until the poll-finish time, and posts a spinner-enable message once the stored enabling time is
 * reached. The static volatile flags are shared controls: kill_thread ends the loop and pause
 * skips work. SetMsgQueue must run before registration so the queue and application are set.
 */
package trla.vrla.taxoid;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;

class TimedThread extends Thread {
   	private BlockingQueue<ActivityMsg> msgEventsQueue;
	static volatile boolean mobapp_registered = false;
	static volatile String mobapp_pollFinish = "";
	static volatile boolean pause = false;
	static volatile boolean kill_thread = false;
	private int tripAndShiftGarbageC = 0;
	private int TRIPSHIFTGC = 15;
	private MyApplication tmapp;
	
	TimedThread(){
        
    }
	    public void SetMsgQueue(BlockingQueue<ActivityMsg> q, MyApplication m_app){
    	msgEventsQueue = q;
    	tmapp = m_app;
    }
    
    
    
	@Override
	public void run(){
		int tick_500ms = 0;
		while(!this.kill_thread){

			try{
				Thread.sleep(500);
					// While paused, ticks are not counted, so the count resumes where it stopped.
					if (this.pause == true)continue;
					if (mobapp_registered){
						tick_500ms++;
						// act only every 14th tick
						if (tick_500ms >= 14){
							tick_500ms = 0;

							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String currTime = formatter.format(new Date());
							// keep sending timer messages until the poll finish time is reached
							if (currTime.compareToIgnoreCase(mobapp_pollFinish) < 0){
								// Capping at 4 pending messages keeps timer messages from piling
								// up if the consumer lags.
								if (msgEventsQueue.size() < 4){
									ActivityMsg msg = new ActivityMsg();
									msg.msgtype = MyConstants.Q_MOBAPP_MSG_TIMER;
									msgEventsQueue.put(msg);
								}
							}

							// enable vozac spinner if needed
							if ((!tmapp.m_spinnerCompaniesEnablingTime.isEmpty()) && (currTime.compareToIgnoreCase(tmapp.m_spinnerCompaniesEnablingTime) >= 0)){
								ActivityMsg msg = new ActivityMsg();
								msg.msgtype = MyConstants.Q_MOBAPP_ENABLE_SPINNER;
								msgEventsQueue.put(msg);
							}



						}
					}

			}catch (InterruptedException e){
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
