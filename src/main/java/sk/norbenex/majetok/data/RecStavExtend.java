/*
 * Plain holder that combines stav fields with the card's nazov, info and vyradene flag.
 */
package sk.norbenex.majetok.data;

public class RecStavExtend {

	public String id;
	public String nazov;
	public String info;
	
	public char stav;
	public String notice;
	
	public String str;
	public String mst;
	public String zam;
	
	public boolean vyradene;
	
	public String xx;
}
