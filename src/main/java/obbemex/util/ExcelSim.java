/*
 * Wraps an Apache POI HSSF workbook, opened at its "java DSS" sheet, that serves as a calculation
 * engine. Callers write inputs with setCellValues or writeRange, which trigger formula
 * recalculation, and then read results through getters that cast the cached cell values. The sheet
 * field is shared state that every reference-based read and write resolves against. selectSheet
 * moves it; readColumnFiltered and writeRange switch it and restore it afterwards, while readCells
 * leaves it moved. autoRecalc gates recalculation, and showSkipMessage also decides whether
 * UiHelper.saveExcel saves a copy.
 */
package obbemex.util;

import obbemex.backend.BackendContext;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;

public class ExcelSim{
	/**
	 * Stays null if a constructor fails, so instance methods that use it then throw.
	 */
	public Sheet sheet;
	/**
	 * Only changes the name that getFileName returns; the workbook written is still the HSSF one.
	 */
	public boolean useXlsx = false;
	/**
	 * False for workbooks loaded from a class resource, which silences the skip message and stops
	 * saving through UiHelper.saveExcel.
	 */
	public boolean showSkipMessage = true;
	private boolean autoRecalc = true;

	public ExcelSim(String fileName,BackendContext globals){
		try {

			//to support sim file access
			// Element 0 is read as the workbook stream. A second element, when present, is a File
			// that is deleted once the workbook has been read from the stream.
			Object[] returnData = globals.registry.loadFile(fileName);
	  		Workbook workbook = new HSSFWorkbook((InputStream) returnData[0]);

	  		if(returnData.length != 1)
	  			((File)returnData[1]).delete();

			sheet = workbook.getSheet("java DSS");

			System.out.println("DB file excel sim created");

		} catch (Exception ex) {

			System.out.println("excel sim init failed");

		}
	}

	/**
	 * Class.getResourceAsStream resolves the path relative to this class unless it starts with a
	 * slash. Failures are printed and leave sheet null.
	 */
	public ExcelSim(String file){

		try {
			showSkipMessage = false;

			HSSFWorkbook workbook = new HSSFWorkbook(new BufferedInputStream(ExcelSim.class.getResourceAsStream(file)));

			sheet = workbook.getSheet("java DSS");
		} catch (Exception ex) {
			System.out.println("init failed "+ex.getLocalizedMessage());
			ex.printStackTrace();

		}
	}

	/**
	 * reads the value of a cell, formulas give their cached result
	 */
    public static Object getCellValue(Cell cell) {
        // Booleans come back as Boolean and numbers as Double. Blank and error cells, and formulas
        // whose cached result is blank or an error, give null.
        Object ret = null;
        if (cell != null) {
            switch (cell.getCellType()) {
                case Cell.CELL_TYPE_BOOLEAN: {
                    ret = cell.getBooleanCellValue();
                    break;
                }
                case Cell.CELL_TYPE_STRING: {
                    ret = cell.getStringCellValue();
                	break;
                }
                case Cell.CELL_TYPE_NUMERIC: {
                    ret = cell.getNumericCellValue();
                    break;
                }
                case Cell.CELL_TYPE_FORMULA: {
                    switch(cell.getCachedFormulaResultType()) {
	                    case Cell.CELL_TYPE_BOOLEAN:
	                        ret = cell.getBooleanCellValue();
	                        break;
	                    case Cell.CELL_TYPE_STRING:
	                        ret = cell.getStringCellValue();
	                        break;
	                    case Cell.CELL_TYPE_NUMERIC:
	                        ret = cell.getNumericCellValue();
	                        break;
                    }
                }
            }
        }
        return ret;
    }

	/**
	 * selects the sheet and returns all its cells as a grid indexed by row and column
	 */
	public static Cell[][] readCells(String sheetName,ExcelSim wrapper){
		wrapper.selectSheet(sheetName);

		Iterator<Row> rows = wrapper.sheet.rowIterator();
		ArrayList<Cell> list = new ArrayList<Cell>();
		// The grid is sized from the largest row and column index seen, so absent cells stay null;
		// cells only at A1 and C4 give a 4 by 3 grid.
		int maxCol = 0;
		int maxRow = 0;
		while(rows.hasNext()){
			Iterator<Cell> cells = rows.next().cellIterator();
			while(cells.hasNext()){
				Cell cell = cells.next();
				list.add(cell);
				if(cell.getRowIndex() > maxRow)
					maxRow = cell.getRowIndex();
				if(cell.getColumnIndex() > maxCol)
					maxCol = cell.getColumnIndex();
			}
		}

		Cell[][] grid = new Cell[maxRow+1][maxCol+1];
		for (Cell cell : list)
			grid[cell.getRowIndex()][cell.getColumnIndex()] = cell;

		return grid;
	}
	
	public void selectSheet(String sheetName){
		// An unknown name leaves the current sheet selected.
		if(sheet.getWorkbook().getSheet(sheetName) != null)
			sheet = sheet.getWorkbook().getSheet(sheetName);
		else
			System.err.println("no such workheet");
	}

	public Object getValue(String ref){
		return getCellValue(ref,null);
	}

	public Object getCellValue(String ref,String sheet){
		CellReference cr = new CellReference(ref);
		Cell cell = null;

		// A missing row throws NullPointerException, while a missing cell in an existing row gives
		// null.
		if(sheet == null)
			cell = this.sheet.getRow(cr.getRow()).getCell(cr.getCol());
		else{
			cell = this.sheet.getWorkbook().getSheet(sheet).getRow(cr.getRow()).getCell(cr.getCol());
		}
		return getCellValue(cell);
	}

	public float getFloat(String ref){
		// A null value fails on unboxing, and a non-numeric one fails on the cast.
		return (float) (double)((Double)getValue(ref));
	}


	public double getDouble(String ref){
		return (Double)getValue(ref);
	}

	//this has to return zero for null
	public float getFloatOrZero(String ref){
		return getFloatOrZero(ref,null);
	}

	public float getFloat(String ref,String sheet){
		return (float) (double)((Double)getCellValue(ref,sheet));
	}

	public float getFloatOrZero(String ref,String sheet){
		Object obj = null;
		try{
		// Any failure, such as a missing row or a text cell, is printed and yields 0.
		obj = getCellValue(ref,sheet);
		return obj == null ? 0f : (float) (double)((Double)obj);
		}catch(Exception e){
		System.out.println("error at xcl sim : "+ref+" type:"+String.valueOf(obj == null ? null : obj.getClass())+" content:"+obj+" @:"+this);
		return 0f;
		}
	}

	public double getDouble(String ref,String sheet){
		return ((Double) getCellValue(ref,sheet));
	}

	private static boolean isBlank(Object obj){
		// Treats an empty string like a missing value, so text cells holding "" read as 0 or "".
		return obj == null || obj.equals("");
	}

	public int getRoundedInt(String ref){
		return getRoundedInt(ref,null);
	}

	public int getRoundedInt(String ref,String sheet){
		Object obj = getCellValue(ref,sheet);
		// Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
		return isBlank(obj) ? 0 : (int)Math.round((Double)obj);
	}

	/**
	 * A cell holding 41.6 gives "42", and an empty cell gives "".
	 */
	public String getRoundedString(String ref){
		Object obj = getValue(ref);
		return isBlank(obj) ? "" : (""+(int)Math.round((Double)obj));
	}

	public int getInt(String ref){
		// The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
		return (int) (double)((Double)getValue(ref));
	}

	public int getInt(String ref,String sheet){
		return (int) (double)((Double) getCellValue(ref,sheet));
	}

	public String getString(String ref){
		// An empty cell gives the text "null", which readColumnFiltered checks for; getText throws
		// on such a cell instead.
		return ""+(getValue(ref));
	}

	public String getText(String ref){
		return (getValue(ref)).toString();
	}

	public boolean getBoolean(String ref){
		return (Boolean)getValue(ref);
	}



	public boolean save(){
		// The file name is relative, so the file is written to the working directory.
		return saveTo(this,getFileName());
	}

	public String getFileName(){
		return useXlsx? "xcl.xlsx" : "xcl.xls";
	}

	public static boolean saveTo(ExcelSim wrapper,String fileName){
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			// Makes "java DSS" the workbook's active sheet before writing. Any failure is printed
			// and returns false.
			wrapper.sheet.getWorkbook().setActiveSheet(wrapper.sheet.getWorkbook().getSheetIndex("java DSS"));
			wrapper.sheet.getWorkbook().write(out);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}



	public void setRecalc(boolean value){
		autoRecalc = value;

		// Runs at once, so switching recalculation back on catches up on skipped changes.
		recalculate();
	}

	public void recalculate(){
		try{
		if(autoRecalc)
			HSSFFormulaEvaluator.evaluateAllFormulaCells(sheet.getWorkbook());
		else if(showSkipMessage)
			System.out.println("skipping backend recalculation");
		}catch(Exception e){
			e.printStackTrace();
			// On an evaluation failure the workbook goes to UiHelper.saveExcel, which saves and
			// opens a copy when showSkipMessage is true.
			UiHelper.saveExcel(this);
		}
	}

	/**
	 * Takes alternating reference and value arguments, resolved on the current sheet, e.g. ("B2",
	 * 5.0, "C3", "x"). A failing pair, including a missing cell or an odd trailing reference, is
	 * printed and the remaining pairs still run. Values of any other type leave the cell
	 * unchanged.
	 */
	public void setCellValues(Object... keyValuePairs){
		for (int i = 0; i < keyValuePairs.length; i+=2)
        	try{
        		CellReference cref = new CellReference((String) keyValuePairs[i]);
        		Cell cell = sheet.getRow(cref.getRow()).getCell(cref.getCol());
        		if(keyValuePairs[i+1] instanceof String)
        			cell.setCellValue((String) keyValuePairs[i+1]);
        		else if(keyValuePairs[i+1] instanceof Float)
        			cell.setCellValue((Float) keyValuePairs[i+1]);
        		else if(keyValuePairs[i+1] instanceof Double)
        			cell.setCellValue((Double) keyValuePairs[i+1]);
        		else if(keyValuePairs[i+1] instanceof Integer)
        			cell.setCellValue((Integer) keyValuePairs[i+1]);
        		else if(keyValuePairs[i+1] instanceof Boolean)
        			cell.setCellValue((Boolean) keyValuePairs[i+1]);
        	}catch(Exception e){
        		System.err.println(">> Set Cell Error on:"+keyValuePairs[i]);

            	 e.printStackTrace();
        	}

		// Recalculates once after all pairs, not once per pair.
		recalculate();
	}

	public String[] readColumn(String sheetName,String firstArrayItemRef,int size){
		return readColumnFiltered(sheetName, firstArrayItemRef, size, false);
	}

	/**
	 * Reads size cells downward from the reference on the named sheet, then restores the previous
	 * sheet. Blank and "null" cells are skipped; with parseNulls the first such cell ends the read
	 * instead. Cells "a", "", "b" therefore give {a, b}, or {a} with parseNulls.
	 */
	public String[] readColumnFiltered(String sheetName,String firstArrayItemRef,int size,boolean parseNulls){
		String prev = sheet.getSheetName();
		this.selectSheet(sheetName);

		ArrayList<String> list = new ArrayList<String>();
		String temp;
		for (int i = 0; i < size; i++) {
			temp = getString(offsetReference(firstArrayItemRef, i, 0).formatAsString());

			if(parseNulls && (temp.equals("") || temp.equals("null")))
				i = size;//break
			else if(!temp.equals("") && !temp.equals("null"))
				list.add(temp);
		}

		this.selectSheet(prev);

		return list.toArray(new String[list.size()]);
	}

	/**
	 * simple v lookup, for 1 takes first, for zero none
	 *
	 * @param sheetName
	 * @param valuesColumn
	 * @param keysColumn
	 * @param key
	 * @param keyCount
	 * @param targetSheet
	 * @param targetStart
	 * @param numberOfHits
	 */
	public String[] lookupValues(
			String sheetName,String valuesColumn,String keysColumn,String key,int keyCount,
			String targetSheet,String targetStart,int numberOfHits) {

		int hitCounter = 0;

		// Keys and values are paired by position after blanks are dropped, so both columns need
		// their blanks in the same rows.
		String[] keys = readColumnFiltered(sheetName,keysColumn,keyCount,false);
		String[] vals = readColumnFiltered(sheetName,valuesColumn,keyCount,false);

		// Unmatched slots become "" and are still written, so earlier target contents are
		// overwritten. Keys {x, y, x}, values {1, 2, 3}, key x and three hits give {1, 3, ""}.
		String[] ret = new String[numberOfHits];

		for (int i = 0; i < keys.length && hitCounter < numberOfHits; i++) {
			if(keys[i].equals(key)){
				ret[hitCounter] = vals[i];

				hitCounter++;

				if(hitCounter == numberOfHits)
					break;
			}
		}

		//plug in missing

		for (int i = 0; i < ret.length; i++) {
			if(ret[i] == null)
				ret[i] ="";
		}

		writeRange(targetSheet, targetStart, ret);

		return ret;
	}

	public void writeRange(String sheetName,String firstArrayItemRef, Object[] keyValuePairs){
		// Recalculation is off while writing, so setCellValues does not recalculate for each
		// element; restoring the old setting recalculates once if it was on. The sheet is switched
		// first because setCellValues resolves references on the current sheet.
		boolean oldRecalc = autoRecalc;
		setRecalc(false);

		String last = sheet.getSheetName();
		this.selectSheet(sheetName);
	    Cell cellTemp;
		for (int i = 0; i < keyValuePairs.length; i++) {
			cellTemp = sheet.getRow(
				offsetReference(firstArrayItemRef,i,0).getRow()).
				getCell(
				offsetReference(firstArrayItemRef,i,0).getCol());
			// Removes an array formula covering the cell so that the single cell can be set.
			if(cellTemp.isPartOfArrayFormulaGroup())
				sheet.removeArrayFormula(cellTemp);

			setCellValues(offsetReference(firstArrayItemRef, i, 0).formatAsString(),keyValuePairs[i]);
		}
		this.selectSheet(last);


		setRecalc(oldRecalc);
	}

	public static CellReference offsetReference(String baseReference, int rowsDown, int colsRight){
		// Rows and columns are zero-based, so "B2" moved 3 rows down gives B5.
		CellReference first = new CellReference(baseReference);
		return new CellReference(first.getRow()+rowsDown, first.getCol()+colsRight);
	}

	public String offsetAddress(String baseAddress, int rowOffset, int colOffset){
		CellReference first = new CellReference(baseAddress);

		int row = first.getRow()+rowOffset, col=first.getCol()+colOffset;

		return new CellReference(row, col).formatAsString();
	}

	public String[] getSheetNames() {
		String[] ret = new String[sheet.getWorkbook().getNumberOfSheets()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = sheet.getWorkbook().getSheetName(i);

		return ret;
	}
}
