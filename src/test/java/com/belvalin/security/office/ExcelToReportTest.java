/*
 * Builds a small workbook whose cells carry comments that say how each cell is filled, writes it
 * to a temporary file, runs ExcelToReport over it with a key/value table, and reads the output
 * back to check it. A "data" comment marks a cell whose &&key&& placeholders are replaced from the
 * table, while a comment naming a key ("title", "memo") makes the whole cell take that key's
 * value. The table is handed over per sheet, keyed either by sheet name or by sheet index as text,
 * so the same checks cover both fill methods.
 */
package com.belvalin.security.office;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelToReportTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Drawing patriarch of the sheet being built; fill sets it before the first cell call, because
	 * every cell comment is created through it.
	 */
	private HSSFPatriarch pat;

	/**
	 * Reuses the row if it already exists, so cells written to one row, like (0,0) and (0,1), end
	 * up in that same row. It then writes the text and attaches the comment, anchored over columns
	 * 4 to 6 and rows row to row+2.
	 */
	private HSSFCell cell(HSSFSheet sheet, int row, int col, String text, String comment)
	{
		HSSFRow r = sheet.getRow(row) == null ? sheet.createRow(row) : sheet.getRow(row);
		HSSFCell c = r.createCell(col);
		c.setCellValue(new HSSFRichTextString(text));
		HSSFComment cm = pat.createComment(new HSSFClientAnchor(0, 0, 0, 0, (short)4, row, (short)6, row + 2));
		cm.setString(new HSSFRichTextString(comment));
		c.setCellComment(cm);
		return c;
	}

	private void fill(boolean byName) throws Exception
	{
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("s");
		pat = sheet.createDrawingPatriarch();
		// The unknown key stays as written, so the expected text is "Hi Bob, &&nokey&&".
		cell(sheet, 0, 0, "Hi &&name&&, &&nokey&&", "data");
		cell(sheet, 0, 1, "", "title");
		// row 1 stays empty
		cell(sheet, 2, 0, "&&name&&", "data");
		// The memo cell sits in a merged region over columns 1 and 2, each 2560 units wide (10
		// characters at 1/256 character each, 20 in all). Its row is 300 twips (15 points) high
		// and it uses a 10-point wrapped font. The 61-character value cannot fit, and the last
		// assertion expects the filler to shrink the font below 10 points.
		HSSFCell memo = cell(sheet, 2, 1, "", "memo");
		HSSFCellStyle wrap = wb.createCellStyle();
		wrap.setWrapText(true);
		HSSFFont font = wb.createFont();
		font.setFontHeightInPoints((short)10);
		wrap.setFont(font);
		memo.setCellStyle(wrap);
		sheet.addMergedRegion(new Region(2, (short)1, 2, (short)2));
		sheet.setColumnWidth((short)1, (short)2560);
		sheet.setColumnWidth((short)2, (short)2560);
		sheet.getRow(2).setHeight((short)300);
		cell(sheet, 3, 0, "end &&name&&", "data");
		File in = tmp.newFile("in.xls"), out = new File(tmp.getRoot(), "out.xls");
		FileOutputStream fo = new FileOutputStream(in);
		wb.write(fo);
		fo.close();

		Hashtable m = new Hashtable();
		m.put("name", "Bob");
		m.put("title", "Report");
		m.put("memo", "0123456789012345678901234567890123456789012345678901234567890");
		Hashtable sheets = new Hashtable();
		// Sheet "s" is also sheet 0, so either key reaches the same sheet.
		sheets.put(byName ? "s" : "0", m);
		ExcelToReport r = new ExcelToReport();
		r.setInputFileName(in.getPath());
		r.setOutputFileName(out.getPath());
		// Both fill methods return 0 on success.
		assertEquals(0, byName ? r.FillDataBySheetName(sheets) : r.FillDataBySheetNum(sheets));

		FileInputStream fi = new FileInputStream(out);
		HSSFWorkbook res = new HSSFWorkbook(fi);
		fi.close();
		HSSFSheet s = res.getSheetAt(0);
		assertEquals("Hi Bob, &&nokey&&", text(s, 0, 0));
		assertEquals("Report", text(s, 0, 1));
		assertEquals("Bob", text(s, 2, 0));
		assertEquals(m.get("memo"), text(s, 2, 1));
		assertEquals("end Bob", text(s, 3, 0));
		assertTrue(s.getRow(2).getCell(1).getCellStyle().getFont(res).getFontHeightInPoints() < 10);
	}

	private String text(HSSFSheet s, int row, int col)
	{
		return s.getRow(row).getCell(col).getRichStringCellValue().getString();
	}

	@Test
	public void fillsBySheetName() throws Exception
	{
		fill(true);
	}

	@Test
	public void fillsBySheetNum() throws Exception
	{
		fill(false);
	}
}
