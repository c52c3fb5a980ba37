/*
 * Holds one chat message for display, with a sender label prefixed according to whether the
 * message is the user's own and a shortened time; only the status report can change after
 * construction.
 */
package trla.vrla.taxoid;

public class ChatMessage {
    private String content;
    private String time;
    private String from;
    private boolean isMine;
    private String status_report;

    public ChatMessage(String msg,String from,String time, boolean isMine,String stat_rep){
        this.content = msg;
        this.isMine = isMine;
        if(isMine)
            this.from= "Za: "+from;
        else
            this.from= "Od: "+from;
        String time_res = time.trim();
        // Keeps only the last 8 characters of the trimmed time, so a 19-character string yields
        // its final 8, while shorter strings stay whole.
        this.time = time_res.length() > 8? time_res.substring(time_res.length()-8 ) : time_res;

        this.status_report = stat_rep;

    }

    public void setStatus_report(String status_report) {
        this.status_report = status_report;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    public String getFrom() {
        return from;
    }

    public boolean isMine() {
        return isMine;
    }

    public String getStatus_report() {
        return status_report;
    }
}
