/*
 * Builds an .xls payroll workbook with jxl and offers it through an Android share chooser. The
 * constructor creates the file under the app's external files directory. Each createSheet call
 * then lays out one sheet from top to bottom, moving the shared currentRow cursor through a
 * summary header, an info block, pay and time tables, an optional day-off table and two adjustment
 * tables. The pay and time tables write their totals back into the info block at rows found from
 * summaryRow. share writes and closes the workbook, so it belongs after the last createSheet call.
 */
package com.jalvifen.simpletime.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.WorkDay;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.Formula;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.CellValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ExcelExporter {
    /**
     * Stays null if the constructor returns early; share rebuilds the File from this path.
     */
    private String filePath;
    private WritableWorkbook workbook = null;
    /**
     * 0-based row cursor shared by all write methods. Each table starts writing at it and leaves
     * it below itself, and createSheet resets it to 2 for each sheet.
     */
    private int currentRow = 2;
    private Context context = null;
    /**
     * First row of the info block, set by writeSummary. writeInfo, writePayTable and
     * writeTimeTable address the value cells as offsets from it.
     */
    private int summaryRow = 0;
    private ArrayList<Sheet> sheets;

    /**
     * On a null external directory or a failed mkdirs it returns early, leaving workbook and
     * sheets null. The later createSheet and share calls then throw inside their own catch blocks
     * and only log or print.
     */
    public ExcelExporter(Context ctx, String title) {
        try {
            context = ctx;
            File sd = ctx.getExternalFilesDir("");
            if (sd == null) {
                CommonUtils.logError("Failed to init Excel sd is null");
                return;
            }
            // The file ends up at <external files dir>/BatchTime/<title>.xls, with title used as
            // given.
            String dname = String.format("%s/%s", sd.getAbsolutePath(), "BatchTime");
            File directory = new File(dname);
            if (!directory.isDirectory()) {
                if (!directory.mkdirs()) {
                    CommonUtils.logError("failed to create file");
                    return;
                }
            }
            WorkbookSettings ws = new WorkbookSettings();
            ws.setLocale(new Locale("en", "EN"));
            File file = new File(directory, String.format("%s.xls", title));
            filePath = file.getAbsolutePath();
            workbook = Workbook.createWorkbook(file, ws);
            sheets = new ArrayList<>();
        } catch (Exception e) {
            CommonUtils.logError("Failed to init Excel " + e.getMessage());
        }
    }

    /**
     * hasFont gives the header look: 25% grey fill and bold 10 pt Arial. hasBoard only centres the
     * text and adds no border. Returns null if jxl throws, and writeLabel then writes the cell
     * without a format.
     */
    private WritableCellFormat createCellFormat(boolean hasFont, boolean hasBoard) {
        try {
            WritableCellFormat cf = new WritableCellFormat();
            if (hasFont) {
                cf.setBackground(Colour.GREY_25_PERCENT);
                WritableFont header = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.BLACK);
                cf.setFont(header);
            }
            if (hasBoard) {
                cf.setAlignment(Alignment.CENTRE);
            }
            return cf;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes three labels per shift slot, numbered from 1. For max 2 the list is clock-in 1,
     * clock-out 1, sub-duration 1, clock-in 2, clock-out 2, sub-duration 2, which matches the
     * three-column stride in writeTimeTable.
     */
    private ArrayList<String> buildTimeLabels(int max) {
        ArrayList<String> extraColumns = new ArrayList<>();
        String[] entryNames = new String[]{
                context.getString(R.string.clock_in),
                context.getString(R.string.clock_out),
                context.getString(R.string.sub_duration)
        };
        for (int number = 0; number < max; number++) {
            extraColumns.add(String.format("%s %s", entryNames[0], number + 1));
            extraColumns.add(String.format("%s %s", entryNames[1], number + 1));
            extraColumns.add(String.format("%s %s", entryNames[2], number + 1));
        }
        return extraColumns;
    }

    /**
     * Writes the title, the centred period and the date-range subtitle in column 9, merging
     * columns 9-11 on the first two rows, then skips one blank row. Starting from currentRow 2
     * these land on rows 2, 3 and 4, and summaryRow becomes 6.
     */
    private void writeSummary(Sheet sheet, String period, DateValue start, DateValue end) throws WriteException {
        sheet.mergeCells(9, currentRow, 11, currentRow);
        writeTextWithHeader(sheet.sheet, currentRow++, 9, "Time Table Summary", true);
        sheet.mergeCells(9, currentRow, 11, currentRow);
        writeCell(sheet.sheet, currentRow++, 9, period, createCellFormat(false, true));

        String subTitle = String.format("for the period starting %s - %s", start.format("dd/MM/yyyy"), end.format("dd/MM/yyyy"));
        writeText(sheet.sheet, currentRow++, 9, subTitle);
        currentRow++;

        summaryRow = currentRow;
    }

    /**
     * Relies on currentRow equalling summaryRow on entry, so the five labels in column 2 line up
     * with the values written in column 4 at summaryRow+0 to +4 (creation date, member, duration,
     * pay, timezone). Starting at row 6, the labels fill rows 6-10 and currentRow ends at 12 after
     * the blank row.
     */
    private void writeInfo(Sheet sheet, String tz, String memberName) throws WriteException {
        final int[] values = new int[]{R.string.create_at, R.string.member_name, R.string.total_duration, R.string.total_pay, R.string.timezone};
        for (int value : values) {
            writeTextWithHeader(sheet.sheet, currentRow, 2, context.getString(value), false);
            sheet.mergeRow(currentRow, 2, 3);
            currentRow++;
        }

        currentRow++;
        // The sixth merge, at summaryRow+5, gets no value; it is the blank row left after the
        // labels.
        sheet.mergeRow(summaryRow + 0, 4, 5);
        sheet.mergeRow(summaryRow + 1, 4, 5);
        sheet.mergeRow(summaryRow + 2, 4, 5);
        sheet.mergeRow(summaryRow + 3, 4, 5);
        sheet.mergeRow(summaryRow + 4, 4, 5);
        sheet.mergeRow(summaryRow + 5, 4, 5);

        // Totals start at "0"; the pay and time tables overwrite them later
        writeTextWithHeader(sheet.sheet, summaryRow + 0, 4, new DateValue().format(DateValue.getDatePattern(context)), false);
        writeTextWithHeader(sheet.sheet, summaryRow + 1, 4, memberName, false);
        writeTextWithHeader(sheet.sheet, summaryRow + 2, 4, "0", false);
        writeTextWithHeader(sheet.sheet, summaryRow + 3, 4, "0", false);
        writeTextWithHeader(sheet.sheet, summaryRow + 4, 4, tz, false);
    }

    /**
     * Writes one row per day whose non-zero expense totals add up to something other than zero. A
     * day with expenses 10 and -10 nets 0 and is skipped. The method ends two rows down, leaving a
     * blank gap.
     */
    private void writeAdjustmentsSummary(Sheet sheet, ArrayList<WorkDay> workDays) {
        writeText(sheet.sheet, currentRow++, 2, "Adjustments Summary Table");

        writeTextWithHeader(sheet.sheet, currentRow, 2, context.getString(R.string.date), false);
        writeTextWithHeader(sheet.sheet, currentRow, 3, context.getString(R.string.value), false);

        currentRow += 1;
        // startRow is the 1-based Excel number of the first data row, while jxl rows are 0-based.
        // With the total row at currentRow, SUM(startRow:currentRow) covers exactly the data rows:
        // data on 0-based rows 20-22 puts the total on row 23 and gives SUM(D21:D23).
        int startRow = currentRow + 1;

        for (WorkDay day : workDays) {
            DateValue current = day.getDate();

            float total = 0;
            for (Expense e : day.getRequests()) {
                if (e.getTotal() == 0) continue;
                total += e.getTotal();
            }
            if (total == 0) continue;

            writeText(sheet.sheet, currentRow, 2, current.format(DateValue.getDatePattern(context)));
            writeNumber(sheet.sheet, currentRow, 3, total);
            currentRow++;
        }

        writeCell(sheet.sheet, currentRow, 2, "Total", createTotalFormat());

        // The formula is written only when a row was written. With no rows, the total row
        // holds just its label.
        if (currentRow >= startRow) {
            writeSumFormula(sheet.sheet, currentRow, 3, startRow, currentRow, createTotalFormat());
        }

        currentRow += 2;
    }

    /**
     * Writes date, label, minutes shown as h:mm, and pay for each absence. Dates use the app's
     * date pattern. With payRate 0, every pay cell shows 0.00.
     */
    private void writeDayOffTable(Sheet sheet, ArrayList<ShiftEntry> entries, float payRate) {
        writeText(sheet.sheet, currentRow++, 2, "Day Off Table");

        writeTextWithHeader(sheet.sheet, currentRow, 2, context.getString(R.string.date), false);
        writeTextWithHeader(sheet.sheet, currentRow, 3, context.getString(R.string.absent_day), false);
        writeTextWithHeader(sheet.sheet, currentRow, 4, context.getString(R.string.pay_hours), false);
        writeTextWithHeader(sheet.sheet, currentRow, 5, context.getString(R.string.total), false);

        currentRow += 1;
        int startRow = currentRow + 1;

        // Entries with absent-day id (units) 0 get no row, and the total formula is written only
        // when a row was written.
        for (ShiftEntry e : entries) {
            if (e.getUnits() == 0) {
                continue;
            }
            long seconds = e.getSequence();
            // The absence minutes (sequence) are split by 60, so 150 shows as "2:30" and pays
            // 150 * payRate / 60, which is 2.5 times payRate.
            String duration = String.format(Locale.ENGLISH, "%s:%02d", seconds / 60, seconds % 60);
            float pay = seconds * payRate / 60f;

            writeText(sheet.sheet, currentRow, 2, e.getDate().format(DateValue.getDatePattern(context)));
            writeText(sheet.sheet, currentRow, 3, e.getLabel());
            writeText(sheet.sheet, currentRow, 4, duration);
            writeNumber(sheet.sheet, currentRow, 5, pay);
            currentRow++;
        }

        writeCell(sheet.sheet, currentRow, 2, "Total", createTotalFormat());

        if (currentRow >= startRow) {
            // Blank cells in total style carry the top and bottom border across the whole total
            // row.
            writeCell(sheet.sheet, currentRow, 3, "", createTotalFormat());
            writeCell(sheet.sheet, currentRow, 4, "", createTotalFormat());
            writeSumFormula(sheet.sheet, currentRow, 5, startRow, currentRow, createTotalFormat());
        }

        currentRow += 2;
    }

    /**
     * Shows two decimals and thousands separators, so 1234.5 appears as 1,234.50. A new format
     * object is built for each cell. jxl errors are printed and the cell stays empty.
     */
    private void writeNumber(WritableSheet sheet, int row, int col, float value) {
        try {
            NumberFormat format = new NumberFormat("#,##0.00");
            WritableCellFormat cellFormat = new WritableCellFormat(format);
            sheet.addCell((new jxl.write.Number(col, row, value, cellFormat)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * row and col are 0-based, but start and end must already be 1-based sheet row numbers. The
     * column letter is a single character, so only indexes 0-25 have a letter; col 6 gives "G".
     */
    private void writeSumFormula(WritableSheet sheet, int row, int col, int start, int end, WritableCellFormat cellFormat) {
        try {
            // Column index 0 maps to letter 'A'
            String letter = Character.toString((char) (65 + col));
            String formula = String.format("SUM(%s%s:%s%s)", letter, start, letter, end);
            CellValue ref = new Formula(col, row, formula);
            ref.setCellFormat(cellFormat);
            sheet.addCell(ref);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeText(WritableSheet sheet, int row, int col, String text) {
        writeLabel(sheet, row, col, text, null);
    }

    /**
     * Always uses the grey bold header style; isBordered only adds centring.
     */
    private void writeTextWithHeader(WritableSheet sheet, int row, int col, String text, boolean isBordered) {
        WritableCellFormat cellFormat = createCellFormat(true, isBordered);
        writeLabel(sheet, row, col, text, cellFormat);
    }

    /**
     * A null format leaves the jxl default. addCell failures are printed and swallowed, so the
     * rest of the layout still gets written.
     */
    private void writeLabel(WritableSheet sheet, int row, int col, String text, WritableCellFormat cellFormat) {
        try {
            CellValue label = new Label(col, row, text);
            if (cellFormat != null) {
                label.setCellFormat(cellFormat);
            }
            sheet.addCell(label);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeCell(WritableSheet sheet, int row, int col, String text, WritableCellFormat cellFormat) {
        writeLabel(sheet, row, col, text, cellFormat);
    }

    /**
     * Thin top and bottom borders with bold Arial and no fill. A new instance is built on every
     * call.
     */
    private WritableCellFormat createTotalFormat() {
        try {
            WritableCellFormat cellFormat = new WritableCellFormat();
            cellFormat.setBorder(Border.TOP, BorderLineStyle.THIN);
            cellFormat.setBorder(Border.BOTTOM, BorderLineStyle.THIN);

            WritableFont header = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.BLACK);
            cellFormat.setFont(header);
            return cellFormat;
        } catch (Exception e2) {
            return null;
        }
    }

    /**
     * Lists every non-zero expense of every day, using each expense's own date. Unlike the other
     * tables it moves down only one row at the end; createSheet calls it last.
     */
    private void writeAdjustments(Sheet sheet, ArrayList<WorkDay> workDays) {
        writeText(sheet.sheet, currentRow++, 2, "Adjustments Table");

        writeTextWithHeader(sheet.sheet, currentRow, 2, context.getString(R.string.date), false);
        writeTextWithHeader(sheet.sheet, currentRow, 3, context.getString(R.string.name), false);
        writeTextWithHeader(sheet.sheet, currentRow, 4, context.getString(R.string.amount), false);
        writeTextWithHeader(sheet.sheet, currentRow, 5, context.getString(R.string.total), false);
        writeTextWithHeader(sheet.sheet, currentRow, 6, context.getString(R.string.note), false);

        currentRow += 1;
        int startRow = currentRow + 1;

        for (WorkDay day : workDays) {
            for (Expense e : day.getRequests()) {
                if (e.getTotal() == 0) continue;
                writeText(sheet.sheet, currentRow, 2, e.getDate().format(DateValue.getDatePattern(context)));
                writeText(sheet.sheet, currentRow, 3, e.getTitle());
                writeNumber(sheet.sheet, currentRow, 4, e.getRate());
                writeNumber(sheet.sheet, currentRow, 5, e.getTotal());
                writeText(sheet.sheet, currentRow, 6, e.getNote());
                currentRow++;
            }
        }

        writeCell(sheet.sheet, currentRow, 2, "Total", createTotalFormat());

        if (currentRow >= startRow) {
            for (int i = 0; i < 2; i++) {
                writeCell(sheet.sheet, currentRow, 3 + i, "", createTotalFormat());
            }
            writeSumFormula(sheet.sheet, currentRow, 5, startRow, currentRow, createTotalFormat());
        }
        currentRow++;
    }

    /**
     * Writes one row per work day, including days with zero duration. The duration column shows
     * getNumber seconds as h:mm, so 27000 becomes "7:30". Columns 5 and 6 take getStartHour and
     * getEndHour as numbers, and the sum of the column-6 values replaces the total-pay placeholder
     * at summaryRow+3.
     */
    private void writePayTable(Sheet sheet, ArrayList<WorkDay> workDays) {
        writeText(sheet.sheet, currentRow++, 2, "Pay Table");

        writeTextWithHeader(sheet.sheet, currentRow, 2, context.getString(R.string.date), false);
        writeTextWithHeader(sheet.sheet, currentRow, 3, context.getString(R.string.day), false);
        writeTextWithHeader(sheet.sheet, currentRow, 4, context.getString(R.string.duration), false);
        writeTextWithHeader(sheet.sheet, currentRow, 5, context.getString(R.string.pay_rate), false);
        writeTextWithHeader(sheet.sheet, currentRow, 6, context.getString(R.string.pay), false);

        currentRow += 1;
        int startRow = currentRow + 1;

        int total = 0;
        float totalPay = 0;
        for (WorkDay day : workDays) {
            writeText(sheet.sheet, currentRow, 2, day.getDate().format(DateValue.getDatePattern(context)));
            writeText(sheet.sheet, currentRow, 3, day.getDate().format("EEEE"));

            String duration = String.format(Locale.ENGLISH, "%s:%02d", day.getNumber() / 3600, (day.getNumber() % 3600) / 60);
            writeText(sheet.sheet, currentRow, 4, duration);
            writeNumber(sheet.sheet, currentRow, 5, day.getStartHour());
            writeNumber(sheet.sheet, currentRow, 6, day.getEndHour());

            currentRow++;
            total += day.getNumber();
            totalPay += day.getEndHour();
        }

        writeCell(sheet.sheet, currentRow, 2, "Total", createTotalFormat());
        String duration = String.format(Locale.ENGLISH, "%s:%02d", total / 3600, (total % 3600) / 60);

        writeCell(sheet.sheet, currentRow, 3, "", createTotalFormat());
        writeCell(sheet.sheet, currentRow, 4, duration, createTotalFormat());
        writeCell(sheet.sheet, currentRow, 5, "", createTotalFormat());
        // Unlike the other tables, this total row is written even when the list is empty; the
        // formula is written only when a row was written.
        if (currentRow >= startRow) {
            writeSumFormula(sheet.sheet, currentRow, 6, startRow, currentRow, createTotalFormat());
        }

        // String concatenation gives plain float text, such as "1250.5" rather than "1,250.50",
        // placed in a header-styled cell.
        writeTextWithHeader(sheet.sheet, summaryRow + 3, 4, "" + totalPay, false);

        currentRow += 2;
    }

    /**
     * The day with the most shifts sets the column count. With max 2, the date goes in column 2,
     * the shifts in 3-5 and 6-8, and the day total in 9. Days with fewer shifts leave their
     * trailing slot cells empty, and days with no shifts get no row.
     */
    private void writeTimeTable(Sheet sheet, ArrayList<WorkDay> workDays) {
        int max = 0;
        for (WorkDay day : workDays) {
            if (day.getEntries().size() > max) {
                max = day.getEntries().size();
            }
        }

        writeText(sheet.sheet, currentRow++, 2, "Time Table");
        writeTextWithHeader(sheet.sheet, currentRow, 2, context.getString(R.string.date), false);

        ArrayList<String> columns = buildTimeLabels(max);
        for (int number = 0; number < columns.size(); number++) {
            writeTextWithHeader(sheet.sheet, currentRow, number + 3, columns.get(number), false);
        }
        writeTextWithHeader(sheet.sheet, currentRow, columns.size() + 3, context.getString(R.string.duration), false);
        currentRow++;

        long grandTotal = 0;
        for (WorkDay day : workDays) {
            if (day.getEntries().isEmpty()) {
                continue;
            }
            writeText(sheet.sheet, currentRow, 2, day.getDate().format(DateValue.getDatePattern(context)));
            long total = 0;
            for (int i = 0; i < day.getEntries().size(); i++) {
                Shift e = day.getEntries().get(i);
                long seconds = e.getDurationSeconds();
                total += seconds;
                String subDuration = String.format(Locale.ENGLISH, "%s:%02d", seconds / 3600, (seconds % 3600) / 60);
                writeText(sheet.sheet, currentRow, 3 + i * 3, e.getStart().format("HH:mm"));
                writeText(sheet.sheet, currentRow, 4 + i * 3, e.getEnd().format("HH:mm"));
                writeText(sheet.sheet, currentRow, 5 + i * 3, subDuration);
            }
            grandTotal += total;

            String duration = String.format(Locale.ENGLISH, "%s:%02d", total / 3600, (total % 3600) / 60);
            writeText(sheet.sheet, currentRow, 3 + max * 3, duration);
            currentRow++;
        }

        writeCell(sheet.sheet, currentRow, 2, "Total", createTotalFormat());
        // A non-empty list in which every day has no shifts still writes "0:00" here and into the
        // info block's duration cell. An empty list leaves that cell at "0".
        if (!workDays.isEmpty()) {
            for (int i = 0; i < max * 3; i++) {
                writeCell(sheet.sheet, currentRow, 3 + i, "", createTotalFormat());
            }
            String duration = String.format(Locale.ENGLISH, "%s:%02d", grandTotal / 3600, (grandTotal % 3600) / 60);
            writeCell(sheet.sheet, currentRow, 3 + max * 3, duration, createTotalFormat());
            writeTextWithHeader(sheet.sheet, summaryRow + 2, 4, duration, false);
        }

        currentRow += 2;
    }

    /**
     * Writes and closes the workbook, then shares the file through FileProvider under the fixed
     * authority string, which has to match a provider the app declares. If the file does not
     * exist, no chooser is shown. Any failure, including a null workbook, is printed and
     * swallowed.
     */
    public void share() {
        try {
            workbook.write();
            workbook.close();

            Intent shareFile = new Intent("android.intent.action.SEND");
            File file = new File(filePath);
            if (file.exists()) {
                Uri contentUri = FileProvider.getUriForFile(context, "com.example.simpletime.fileprovider", file);
                shareFile.setType("application/*");
                shareFile.putExtra(Intent.EXTRA_STREAM, contentUri);
                context.startActivity(Intent.createChooser(shareFile, context.getString(R.string.share_file)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends a sheet at index sheets.size() and fills it in a fixed order. writeSummary must run
     * before writeInfo, which uses summaryRow. The pay and time tables must run after writeInfo so
     * their totals replace its "0" placeholders. An exception stops the remaining tables and is
     * only logged.
     */
    public void createSheet(String title, String period, String timezone, String memberName, boolean usePayRate, float payRate, DateValue start, DateValue end, ArrayList<WorkDay> workDays, ArrayList<ShiftEntry> dayOffs) {
        try {
            currentRow = 2;
            WritableSheet ws = workbook.createSheet(title, sheets.size());
            ws.getSettings().setShowGridLines(false);
            // Sheet keeps only the jxl sheet; the index and name arguments are ignored.
            Sheet sheet = new Sheet(sheets.size() + 1, title, ws);

            sheets.add(sheet);
            writeSummary(sheet, period, start, end);
            writeInfo(sheet, timezone, memberName);

            writePayTable(sheet, workDays);
            writeTimeTable(sheet, workDays);
            if (!dayOffs.isEmpty()) {
                // usePayRate is the fixed-salary flag (DashboardFragment.exportPayroll); as in
                // TimeSummaryLiveData, absent minutes are paid only on an hourly rate.
                writeDayOffTable(sheet, dayOffs, usePayRate ? 0 : payRate);
            }
            writeAdjustmentsSummary(sheet, workDays);
            writeAdjustments(sheet, workDays);
        } catch (Exception e) {
            CommonUtils.logError("createSheet failed" + e.getMessage());
        }
    }

    /**
     * Holds a jxl sheet and offers merge helpers, one for a column span on a single row and one
     * for a rectangle.
     */
    static class Sheet {
        WritableSheet sheet;

        Sheet(int index, String name, WritableSheet sheet) {
            this.sheet = sheet;
        }

        void mergeRow(int row, int start, int end) throws WriteException {
            sheet.mergeCells(start, row, end, row);
        }

        void mergeCells(int fromColumn, int fromRow, int toColumn, int toRow) throws WriteException {
            sheet.mergeCells(fromColumn, fromRow, toColumn, toRow);
        }
    }
}
