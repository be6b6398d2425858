package sk.norbenex.majetok.data;

/**
 * The record of the table 'karty'
 */
public class RecKarta {

	public String id;
	
	public boolean exists;
	public boolean vyradene;
	
	public String name;
	public String info;
	
	public String str;
	public String mst;
	public String zam;

}
