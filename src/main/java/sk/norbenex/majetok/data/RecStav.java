/*
 * Plain holder for one stav record, with a one-character state and an exported flag.
 */
package sk.norbenex.majetok.data;

public class RecStav {

	public String id;
	public char   stav;
	
	public String mst;
	public String str;	
	public String zam;
	
	public String notice;
	
	public String xx;
	
	public boolean exported;

}
