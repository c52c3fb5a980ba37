/*
 * Carries one queued message: a type code, up to ten string parameters whose meaning depends on
 * the type, and the local time it was created.
 */
package trla.vrla.taxoid;

import java.text.SimpleDateFormat;
import java.util.Date;

class ActivityMsg {

    public ActivityMsg()
    {
        Date date= new Date();
        SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        dattim = ft.format(date);
    }

    String dattim;

    String sender;

    String description;
    int	msgtype;
    String param1;
    String param2;
    String param3;
    String param4;
    String param5;
    String param6;
    String param7;
    String param8;
    String param9;
    String param10;
}
