/*
 * Holds the string fields of one message, set and read directly within the package.
 */
package trla.vrla.taxoid;

class Voznja_ActivityMsg{
	 String msgid;
	
	 String ostalo; String vrijeme; String stranka; String odrediste;
	 String lat; String lon, eventid, tipvoznje;
}
