/*
 * Plain holder for an id and display name pair.
 */
package sk.norbenex.majetok.data;

public class RecUni {
	
	public String id;   
	public String name;

}
