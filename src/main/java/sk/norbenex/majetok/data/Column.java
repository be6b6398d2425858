package sk.norbenex.majetok.data;

public class Column {
	public String column; // nazov stlpca v databaze
	public String name; // zobrazovany text
	
	public Column(String column, String name) {
		this.column = column;
		// A null display name falls back to the database column name.
		this.name = (name == null) ? column : name;
	}
	
	public boolean isId() {
		return column.equals("ID");
	}
}
