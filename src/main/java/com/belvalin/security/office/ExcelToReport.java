/*
 * Fills an existing .xls template with values from maps and writes the result to another file.
 * FillDataBySheetName or FillDataBySheetNum loads the workbook named by the input file name into
 * the workbook field, passes each sheet's nested map to FillData, then writes the workbook to the
 * output file name, so both names must be set first. FillData picks cells by the text of their
 * cell comment. The comment "data" makes replaceData expand &&key&& placeholders inside the cell
 * text, while any other comment that is a map key replaces the whole cell value. For wrapped cells
 * at the top-left of a merged region, FillData uses getRegionSize and the font from the workbook
 * field to shrink the font until the text is estimated to fit.
 */
package com.belvalin.security.office;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;

public class ExcelToReport
{
	/**
	 * The start and end markers are the same string, so a placeholder is the text between the
	 * first && and the next &&.
	 */
	private static final String E_START = "&&", E_END = "&&";
	private String inputFileName = null;
	private String outputFileName = null;
	private HSSFWorkbook workbook = null;
  public ExcelToReport()
  {
    
  }
	public void setInputFileName(String fileName)
	{
		inputFileName = fileName;
	}
	public void setOutputFileName(String fileName)
	{
		outputFileName = fileName;
	}
	public String getInputFileName()
	{
		return inputFileName;
	}
	public String getOutputFileName()
	{
		return outputFileName;
	}
	/**
	 * Expands the first placeholder and then recurses on the new text, so each pass handles one
	 * key; for example, "Dear &&name&&," with name mapped to Bob becomes "Dear Bob,". It returns
	 * the text as it stands at the first placeholder that has no closing marker or whose key is
	 * not in the map, which leaves any later placeholders untouched.
	 */
	private String replaceData(String text, Map m)
	{
		int start = text.indexOf(E_START);
    int end = 0;
    if(start < 0) return text;
    StringBuffer result = new StringBuffer();
    end = text.indexOf(E_END, start + E_START.length());
		if(end < 0) return text;
		String key = text.substring(start + E_START.length(), end);
    if(!m.containsKey(key)) return text;
    result.append(text.subSequence(0, start));
    result.append(m.get(key).toString());
    result.append(text.substring(end + E_END.length()));
		return replaceData(new String(result), m);
	}
	
	/**
	 * Size of a merged region as summed row heights and column widths in POI units; zero in both
	 * means no region matched.
	 */
	class ExcelPoint
	{
		public int rowHeight = 0;
		public int colWidth = 0;
		public boolean isFound()
		{
			return (rowHeight > 0 || colWidth > 0);
		}
	}
	
	/**
	 * Only a merged region whose top-left corner is exactly (row, col) matches, and rows that do
	 * not exist add no height.
	 */
	public ExcelPoint getRegionSize(HSSFSheet sheet, int row, int col)
	{
	  int regionCount = sheet.getNumMergedRegions();
		ExcelPoint size = new ExcelPoint();

		for(int i = 0; i < regionCount; i ++)
		{
			Region region = sheet.getMergedRegionAt(i);
			if(region.getRowFrom() != row || region.getColumnFrom() != col)
			  continue;
		  for(int rowIdx = region.getRowFrom(); rowIdx <= region.getRowTo(); rowIdx ++)
			{
				HSSFRow rowObj = sheet.getRow(rowIdx);
				if(rowObj != null)
					size.rowHeight += rowObj.getHeight();
			}
			for(int colIdx = region.getColumnFrom(); colIdx <= region.getColumnTo(); colIdx ++)
				size.colWidth += sheet.getColumnWidth((short)colIdx);
			return size;
		}
		return size;
	}
	
	
	/**
	 * Always returns 0, and cells without a comment are left as they are. It depends on the
	 * workbook field having been set by one of the two loaders, because it is used for the font
	 * lookup.
	 */
	public int FillData(HSSFSheet sheet, Map m) throws Exception
	{
		int firstRow = sheet.getFirstRowNum();
		int lastRow = sheet.getLastRowNum();
		
		for(int i = firstRow; i <= lastRow; i ++)
		{
			HSSFRow row = sheet.getRow(i);
			if(row == null) continue;
			int firstCol = row.getFirstCellNum();
			int lastCol = row.getLastCellNum();
			for(int j = firstCol; j < lastCol; j ++)
			{
				HSSFCell cell = row.getCell(j);
				if(cell == null) continue;
				HSSFCellStyle style = cell.getCellStyle();
				HSSFComment comment = cell.getCellComment();
				if(comment == null) continue;
				// The comment text is compared exactly with "data" or else used as a map key.
				String s = comment.getString().getString();
				if(s.equals("data"))
				{
					HSSFRichTextString rs = cell.getRichStringCellValue();
					rs = new HSSFRichTextString(replaceData(rs.getString(), m));
					cell.setCellValue(rs);
				}
				else if(m.containsKey(s))
				{

					// The map value must be a String here, unlike in replaceData, which calls
					// toString.
					HSSFRichTextString rs = new HSSFRichTextString((String)m.get(s));								
					
					cell.setCellValue(rs);
					
					
					if(style.getWrapText())
					{
						ExcelPoint ep = getRegionSize(sheet, i, j);
						if(ep.isFound())
						{
							// Shrink the font until the wrapped text fits into the merged region
							int totWordCnt = rs.getString().getBytes().length;
							HSSFFont font = style.getFont(workbook);
              float fontNum = font.getFontHeightInPoints();
              float fontHeight = font.getFontHeight();
							// Characters per line are estimated as column width over 1.28 times
							// the font height; for example, width 5120 and a 10 pt font (height
							// 200) give 20 per line, so 50 bytes need 3 lines.
							int perRowWordCnt = (int)Math.ceil(ep.colWidth * 1.0F / (fontHeight * 1.28F));
							int rowCnt = (int)Math.ceil(totWordCnt * 1.0F / perRowWordCnt);
	
							// Text is taken to fit when 1.35 × lines × font height stays within
							// the region height; with a region height of 600, 3 lines at 200 give
							// 810, so the font drops to 9 pt.
							while((1.35F * rowCnt * fontHeight) > ep.rowHeight)
							{
							  fontNum -= 1.0F;
								font.setFontHeightInPoints((short) fontNum);
								fontHeight = font.getFontHeight();
								// Inside the loop the counts are truncated rather than rounded up:
								// at 9 pt (height 180), 5120/230.4 gives 22 per line, 50/22 gives
								// 2 lines, 1.35 × 2 × 180 = 486 fits, and the loop ends.
								perRowWordCnt = (int)(ep.colWidth * 1.0F / (fontHeight * 1.28F));
								rowCnt = (int)(totWordCnt * 1.0F / perRowWordCnt);
							}
							style.setFont(font);
						}
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Keys are sheet names and values are the per-sheet maps for FillData; a name with no matching
	 * sheet is skipped. Always returns 0.
	 */
	public int FillDataBySheetName(Map m) throws Exception
	{
		FileInputStream in = new FileInputStream(inputFileName);
		try
		{
			workbook = new HSSFWorkbook(in);
		}
		finally
		{
			in.close();
		}
		
		Iterator iter = m.entrySet().iterator();
		while(iter.hasNext())
		{
		  Map.Entry entry = (Map.Entry)iter.next();
		  String sheetName = (String)entry.getKey();
		  Object sheetData = entry.getValue();
		  HSSFSheet sheet = workbook.getSheet(sheetName);
		  if(sheet == null) continue;
		  FillData(sheet, (Map)sheetData);
		}	
		FileOutputStream out = new FileOutputStream(outputFileName);
		try
		{
			workbook.write(out);
		}
		finally
		{
			out.close();
		}
		return 0;
	}
	
	public int FillDataBySheetNum(Map m) throws Exception
	{
		FileInputStream in = new FileInputStream(inputFileName);
		try
		{
			workbook = new HSSFWorkbook(in);
		}
		finally
		{
			in.close();
		}
		
		Iterator iter = m.entrySet().iterator();
		while(iter.hasNext())
		{
		  Map.Entry entry = (Map.Entry)iter.next();
		  // A key can be any object whose toString is a decimal index; a non-numeric key makes
		  // parseInt throw NumberFormatException before the output is written.
		  int sheetIdx = Integer.parseInt(entry.getKey().toString());
		  Object sheetData = entry.getValue();
		  HSSFSheet sheet = workbook.getSheetAt(sheetIdx);
		  if(sheet == null) continue;
		  FillData(sheet, (Map)sheetData);
		}	
		FileOutputStream out = new FileOutputStream(outputFileName);
		try
		{
			workbook.write(out);
		}
		finally
		{
			out.close();
		}
		return 0;
	}
	
}
