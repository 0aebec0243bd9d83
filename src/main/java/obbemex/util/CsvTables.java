/*
 * Converts between CSV text and named tables. Each table begins with a row whose first cell is
 * "tbl_header" and whose second cell is its name, and it runs until the next such row. parseTables
 * parses with Apache Commons CSV and splits the rows at those header rows. flattenTables and toCsv
 * rebuild the header rows, so their output reads back the same way. groupTables splits a file that
 * repeats table names into several maps, and buildSqlStatements separately assembles quoted,
 * parameterized SQL strings from a table name and a column list.
 */
package obbemex.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class CsvTables {


	/**
	 * csv table for multiple tables in 1 file
	 */
    public static LinkedHashMap<String, String[][]> parseTables(String csv) {
        // Rows before the first header belong to no table and are dropped. When a name repeats,
        // its last table's rows replace the earlier ones, and the map keeps the name's first
        // position.
        return splitTables(parseCsv(csv));
    }

    public static String[][] flattenTables(LinkedHashMap<String, String[][]> tables){
    	// Adds one extra row per table for its header, so tables of 2 and 3 rows give 2 + 2 + 3 =
    	// 7 rows.
    	int totalRows = tables.size();//for table names

    	for (String key : tables.keySet()) {
			totalRows += tables.get(key).length;
		}

    	int row = 0;

    	String[][] flattened = new String[totalRows][];

    	for (String key : tables.keySet()) {
    		// Data rows are placed by reference, so the result shares its row arrays with the map.
    		flattened[row] = new String[]{"tbl_header",key};
    		row++;
    		for (String[] sub : tables.get(key)) {
    			flattened[row] = sub;
    			row++;
			}
		}

    	return flattened;
    }


    /**
     * Returns {last row, earlier rows} as an Object[], so callers cast each element. An empty
     * table gives a negative array size and throws.
     */
    public static Object[] splitLastRow(String[][] table){
    	String[][] anotherTable = new String[table.length-1][];

    	for (int i = 0; i < anotherTable.length; i++)
			anotherTable[i] = table[i];

    	return new Object[]{table[table.length-1],anotherTable};
    }

    /**
     * row1 is a header row index and row2 is the next header index or the row count. Only the rows
     * strictly between them are copied, so row1=3 and row2=7 give rows 4, 5 and 6.
     */
    public static String[][] subRows(String[][] table,int row1,int row2){
    	int begin = row1;
    	int end = row2-1;

    	String[][] sub = new String[end-begin][];

    	for (int i = 0; i < sub.length; i++)
			sub[i] = table[i+begin+1];

    	return sub;
    }

    public static ArrayList<LinkedHashMap<String, String[][]>> groupTables(String[][] lines) {//group by table, a repeated table name starts a new group

    	ArrayList<LinkedHashMap<String, String[][]>> ret = new ArrayList<LinkedHashMap<String,String[][]>>();

    	LinkedHashMap<Integer,String> tableMap = new LinkedHashMap<Integer,String>();
        // Every row needs a first cell, and each header row needs a second one.
        for (int i = 0; i < lines.length; i+=1)
            if(lines[i][0].equals("tbl_header"))
            	tableMap.put(i,lines[i][1]);

        Integer[] keys = tableMap.keySet().toArray(new Integer[tableMap.keySet().size()]);
        Arrays.sort(keys);

        int index = -1;

        for (int i = 0; i < keys.length; i++) {

        	// A table name already in the current group closes that group. Headers A, B, A, B give
        	// two maps that each hold A and B, while each table's rows still run up to the next
        	// header.
        	if(index == -1 || ret.get(index).containsKey(tableMap.get(keys[i]))){
	        	index++;
	        	ret.add(new LinkedHashMap<String, String[][]>());
        	}

        	ret.get(index).put(tableMap.get(keys[i]), subRows(lines, keys[i], i==keys.length-1?lines.length:keys[i+1]));
		}

        return ret;
    }
	public static LinkedHashMap<String, String[][]> splitTables(String[][] lines) {
        LinkedHashMap<String, String[][]> tableList = new LinkedHashMap<String, String[][]>();

        LinkedHashMap<Integer,String> tableMap = new LinkedHashMap<Integer,String>();

        for (int i = 0; i < lines.length; i+=1)
            if(lines[i][0].equals("tbl_header"))
            	tableMap.put(i,lines[i][1]);

        Integer[] keys = tableMap.keySet().toArray(new Integer[tableMap.keySet().size()]);

        for (int i = 0; i < keys.length; i++){
        	// The last table runs to the end of the input.
        	tableList.put(tableMap.get(keys[i]), subRows(lines, keys[i], i==keys.length-1?lines.length:keys[i+1]));
        }

        return tableList;
    }

 	public static String[][] parseCsv(String csv) {
        String[][] data = null;
        try {
            // On any parse failure the cause is printed and null is returned rather than an empty
            // array, and splitTables then throws on it.
            List<org.apache.commons.csv.CSVRecord> list = org.apache.commons.csv.CSVParser.parse(csv, org.apache.commons.csv.CSVFormat.DEFAULT).getRecords();
            // Rows keep their own field counts, so the result may be ragged.
            data = new String[list.size()][];
            int i = 0;
            for (Iterator<org.apache.commons.csv.CSVRecord> iterator = list.iterator(); iterator.hasNext();) {
                org.apache.commons.csv.CSVRecord entry = iterator.next();
                String[] line = new String[entry.size()];
                for (int j = 0; j < line.length; j++)
                    line[j] = entry.get(j);

                data[i++] = line;
            }

        } catch (Exception e) {
            System.err.println("unable to parse csv: " + e);
        }
        return data;
    }

    /**
     * Reinserts the header rows, so parseTables can read the text back into the same tables.
     */
    public static String toCsv(LinkedHashMap<String, String[][]> tables) {
        return toCsv(flattenTables(tables));
    }

    public static String toCsv(String[][] table) {
        StringBuffer sb = new StringBuffer();

        try{
            org.apache.commons.csv.CSVPrinter csvPrinter = new org.apache.commons.csv.CSVPrinter(sb, org.apache.commons.csv.CSVFormat.DEFAULT);
            // The cast makes each row print as its own record. Any exception is ignored, so a
            // failure returns only what was written before it.
            csvPrinter.printRecords((Object[]) table);
        } catch (Exception e) {
        }

        return sb.toString();
    }

    /**
     * builds one sql statement per entry of commands
     *
     * @param commands
     * @param tableName
     * @param columns
     * @return
     */
    public static String[] buildSqlStatements(String[] commands,String tableName,String[] columns){
    	// Builds every statement column by column: the outer loop walks the columns and the inner
    	// loop walks the commands. Columns {a, b} on table T give INSERT INTO "T"("a","b")
    	// VALUES(?,?), DELETE FROM "T" WHERE "a"=? AND "b"=?, and CREATE TABLE IF NOT EXISTS "T"
    	// ("a" VARCHAR,"b" VARCHAR,PRIMARY KEY("a","b")). An empty columns array leaves every
    	// entry null.
    	String[] result = new String[commands.length];

    	for (int i = 0; i < columns.length; i++)
            for (int j = 0; j < result.length; j++) {
                if (i == 0) {

                    if (commands[j].equals("SELECT"))
                        result[j] = "SELECT " + "\"" + columns[i] + "\"";
                    if (commands[j].equals("INSERT"))
                        result[j] = "INSERT INTO \"" + tableName + "\"(" + "\""+columns[i]+"\"";
                    if (commands[j].equals("UPDATE"))
                        result[j] = "UPDATE \"" + tableName + "\" SET " + "\""+columns[i] + "\"" + "=?";
                    if (commands[j].equals("DELETE"))
                        result[j] = "DELETE FROM " + "\"" + tableName + "\" WHERE " + "\"" + columns[i] + "\"=?";
                    if (commands[j].equals("CREATE TABLE"))
                        result[j] = "CREATE TABLE IF NOT EXISTS " + "\"" + tableName + "\" (" + "\""+columns[i] + "\"" + " VARCHAR";

                } else {

                    if (commands[j].equals("SELECT") || commands[j].equals("INSERT"))
                        result[j] = result[j] + "\""+columns[i] + "\"";
                    if (commands[j].equals("UPDATE") || commands[j].equals("DELETE"))
                        result[j] = result[j] + "\""+columns[i] + "\"" + "=?";
                    if (commands[j].equals("CREATE TABLE"))
                        result[j] = result[j] + "\""+columns[i] + "\"" + " VARCHAR";

                }


                if (i != columns.length - 1) {
                    if (commands[j].equals("DELETE"))
                        result[j] = result[j] + " AND ";
                    else
                        result[j] = result[j] + ",";
                }


                if (i == columns.length - 1) {
                    if (commands[j].equals("SELECT"))
                        result[j] = result[j] + " FROM \"" + tableName + "\"";
                    if (commands[j].equals("INSERT")) {
                        result[j] = result[j] + ") VALUES(";
                        for (int k = 0; k < columns.length; k++)
                            result[j] = result[j] + "?"+(k == columns.length - 1 ? "" : ",");
                    }


                    if (commands[j].equals("INSERT"))
                        result[j] = result[j] + ")";
                    else
                        if (commands[j].equals("CREATE TABLE"))
                            result[j] = result[j] + ",PRIMARY KEY(\"" + columns[0] + "\"" + (columns.length > 1 ? ",\"" + columns[1] + "\"" : "") + "))";
                    }

            }

        // Each statement is also printed to standard output.
        for (String m : result) System.out.println("result>>>" + m);

        return result;
    }

}
