package app.index;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.LegendPosition;
import org.apache.poi.xddf.usermodel.chart.ScatterStyle;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFScatterChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.core.Channel;
import app.experiment.ui.Experiment;
import app.links.Link;
import app.theme.TextFormatter;
import b.b.a.a.d.Entry;

/**
 * Writes experiments to an XLSX workbook. The first sheet is the summary table: per run its title,
 * then the time column and one column per channel with the run's table values. The second sheet
 * holds the chart data, one block per run (graph mode 2, runs side by side) or one block for all
 * runs (any other mode), and the charts drawn from it: one for all channels, then one per link,
 * whose series IndexBuckets.partition splits between the Y1 and Y2 axes.
 * <p>
 * indexes runs parallel to channels and gives each channel's slot in the runs' table rows and
 * chart points. A run's chart points are taken from its pointsByIndex, else from its table. With
 * applyXSnapping the points' times are rounded to the table's 0.01 s, so that channels sampled at
 * slightly different moments share rows. captions are the summary sheet's name, the chart
 * sheet's name, the time column's header and the word that heads a link's chart.
 */
public final class XlsxExporter {

    /** Columns before the channels' columns in a chart data block: the time. */
    private static final int OFFSET = 1;
    private static final int CHART_WIDTH = 10;
    private static final int CHART_HEIGHT = 20;

    private XlsxExporter() {
    }

    public static void export(OutputStream stream, List<Channel> channels, List<Link> links,
                              List<Experiment> experiments, int[] indexes, boolean applyXSnapping,
                              int graphMode, String[] captions) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            writeSummary(workbook.createSheet(WorkbookUtil.createSafeSheetName(captions[0])),
                    channels, experiments, indexes, captions[2]);

            XSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(captions[1]));
            List<List<TreeMap<Double, Double>>> runs = new ArrayList<>();
            if (graphMode == 2) {
                for (Experiment experiment : experiments) {
                    List<Experiment> one = new ArrayList<>();
                    one.add(experiment);
                    runs.add(collectPoints(one, channels, indexes, applyXSnapping));
                }
            } else {
                runs.add(collectPoints(experiments, channels, indexes, applyXSnapping));
            }
            // Each block: time column, one column per channel, one empty column after it.
            int blockWidth = OFFSET + channels.size() + 1;
            // Per block, its number of data rows (they start at row 1).
            List<Integer> blockRows = new ArrayList<>();
            for (int run = 0; run < runs.size(); run++) {
                blockRows.add(writeBlock(sheet, run * blockWidth, runs.get(run), channels, captions[2]));
            }

            int chartColumn = runs.size() * blockWidth;
            int chartRow = 0;
            List<Link> charted = new ArrayList<>();
            for (int rows : blockRows) {
                // Charts only when some block has rows.
                if (rows > 0 && charted.isEmpty()) {
                    charted.add(null);
                    charted.addAll(links);
                }
            }
            for (Link link : charted) {
                IndexBuckets buckets = IndexBuckets.partition(indexes, channels, link, OFFSET);
                if (buckets.getAllItems().length == 0) {
                    continue;
                }
                String title = link == null ? captions[1] : captions[3] + " " + link.getTitle();
                XSSFDrawing drawing = sheet.createDrawingPatriarch();
                XSSFChart chart = drawing.createChart(drawing.createAnchor(0, 0, 0, 0, chartColumn, chartRow,
                        chartColumn + CHART_WIDTH, chartRow + CHART_HEIGHT));
                chart.setTitleText(title);
                chart.setTitleOverlay(false);
                chart.getOrAddLegend().setPosition(LegendPosition.BOTTOM);

                XDDFValueAxis timeAxis = chart.createValueAxis(AxisPosition.BOTTOM);
                timeAxis.setTitle(captions[2]);
                XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
                leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
                XDDFScatterChartData left = (XDDFScatterChartData) chart.createData(ChartTypes.SCATTER, timeAxis, leftAxis);
                addSeries(sheet, left, buckets.typeOneOffsets, blockRows, blockWidth, channels, experiments, graphMode);
                chart.plot(left);

                if (buckets.typeTwoOffsets.length > 0) {
                    XDDFValueAxis hiddenTime = chart.createValueAxis(AxisPosition.BOTTOM);
                    hiddenTime.setVisible(false);
                    XDDFValueAxis rightAxis = chart.createValueAxis(AxisPosition.RIGHT);
                    hiddenTime.crossAxis(rightAxis);
                    rightAxis.crossAxis(hiddenTime);
                    rightAxis.setCrosses(AxisCrosses.MAX);
                    XDDFScatterChartData right = (XDDFScatterChartData) chart.createData(ChartTypes.SCATTER, hiddenTime, rightAxis);
                    addSeries(sheet, right, buckets.typeTwoOffsets, blockRows, blockWidth, channels, experiments, graphMode);
                    chart.plot(right);
                }
                chartRow += CHART_HEIGHT + 1;
            }
            workbook.write(stream);
        }
    }

    /** The channel's caption with its unit, as the column headers show it. */
    private static String header(Channel channel) {
        String unit = TextFormatter.formatUnit(channel.getSiUnitName());
        return unit == null || unit.isEmpty() ? channel.getCaption() : channel.getCaption() + ", " + unit;
    }

    /** A number where the text is one (a comma taken as the decimal point), else null. */
    private static Double parse(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(text.replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void setCell(Row row, int column, String text) {
        Double number = parse(text);
        if (number != null) {
            row.createCell(column).setCellValue(number);
        } else if (text != null) {
            row.createCell(column).setCellValue(text);
        }
    }

    private static void writeSummary(XSSFSheet sheet, List<Channel> channels, List<Experiment> experiments,
                                     int[] indexes, String timeCaption) {
        int rowIndex = 0;
        for (Experiment experiment : experiments) {
            sheet.createRow(rowIndex++).createCell(0).setCellValue(experiment.getTitle());
            Row header = sheet.createRow(rowIndex++);
            header.createCell(0).setCellValue(timeCaption);
            for (int c = 0; c < channels.size(); c++) {
                header.createCell(c + 1).setCellValue(header(channels.get(c)));
            }
            for (int i = 0; i < experiment.size(); i++) {
                String name = experiment.getName(i);
                String[] values = experiment.getValues(name);
                Row row = sheet.createRow(rowIndex++);
                setCell(row, 0, name);
                for (int c = 0; c < channels.size() && values != null; c++) {
                    if (indexes[c] < values.length) {
                        setCell(row, c + 1, values[indexes[c]]);
                    }
                }
            }
            rowIndex++;
        }
    }

    /** Per channel, its points of the given runs by time, from pointsByIndex or else the table. */
    private static List<TreeMap<Double, Double>> collectPoints(List<Experiment> experiments, List<Channel> channels,
                                                               int[] indexes, boolean applyXSnapping) {
        List<TreeMap<Double, Double>> points = new ArrayList<>();
        for (int c = 0; c < channels.size(); c++) {
            TreeMap<Double, Double> series = new TreeMap<>();
            for (Experiment experiment : experiments) {
                List<Entry> entries = experiment.getPoints(indexes[c]);
                if (entries != null) {
                    for (Entry entry : entries) {
                        double x = entry.b();
                        // The float's own digits: widened, 23.4f would be 23.39999962.
                        series.put(applyXSnapping ? Math.round(x * 100) / 100.0 : x, Double.parseDouble(Float.toString(entry.a())));
                    }
                    continue;
                }
                for (int i = 0; i < experiment.size(); i++) {
                    String[] values = experiment.getValues(experiment.getName(i));
                    Double x = parse(experiment.getName(i));
                    Double y = values != null && indexes[c] < values.length ? parse(values[indexes[c]]) : null;
                    if (x != null && y != null) {
                        series.put(x, y);
                    }
                }
            }
            points.add(series);
        }
        return points;
    }

    /**
     * Writes one block from its first column: a header row, then one row per time that any channel
     * has. Returns the number of data rows.
     */
    private static int writeBlock(XSSFSheet sheet, int column, List<TreeMap<Double, Double>> points,
                                  List<Channel> channels, String timeCaption) {
        TreeMap<Double, Integer> rows = new TreeMap<>();
        for (TreeMap<Double, Double> series : points) {
            for (Double x : series.keySet()) {
                rows.put(x, 0);
            }
        }
        int rowIndex = 1;
        for (Map.Entry<Double, Integer> row : rows.entrySet()) {
            row.setValue(rowIndex++);
        }
        Row header = row(sheet, 0);
        header.createCell(column).setCellValue(timeCaption);
        for (int c = 0; c < channels.size(); c++) {
            header.createCell(column + OFFSET + c).setCellValue(header(channels.get(c)));
        }
        for (Map.Entry<Double, Integer> time : rows.entrySet()) {
            row(sheet, time.getValue()).createCell(column).setCellValue(time.getKey());
        }
        for (int c = 0; c < points.size(); c++) {
            for (Map.Entry<Double, Double> point : points.get(c).entrySet()) {
                row(sheet, rows.get(point.getKey())).createCell(column + OFFSET + c).setCellValue(point.getValue());
            }
        }
        return rows.size();
    }

    private static Row row(XSSFSheet sheet, int index) {
        Row row = sheet.getRow(index);
        return row != null ? row : sheet.createRow(index);
    }

    /** One series per offset (the channel's column in a block) and per block that has rows. */
    private static void addSeries(XSSFSheet sheet, XDDFScatterChartData data, int[] offsets, List<Integer> blockRows,
                                  int blockWidth, List<Channel> channels, List<Experiment> experiments, int graphMode) {
        data.setStyle(ScatterStyle.LINE_MARKER);
        for (int block = 0; block < blockRows.size(); block++) {
            int last = blockRows.get(block);
            if (last == 0) {
                continue;
            }
            int start = block * blockWidth;
            for (int offset : offsets) {
                String title = header(channels.get(offset - OFFSET));
                if (graphMode == 2) {
                    title += " - " + experiments.get(block).getTitle();
                }
                XDDFScatterChartData.Series series = (XDDFScatterChartData.Series) data.addSeries(
                        XDDFDataSourcesFactory.fromNumericCellRange(sheet, new CellRangeAddress(1, last, start, start)),
                        XDDFDataSourcesFactory.fromNumericCellRange(sheet,
                                new CellRangeAddress(1, last, start + offset, start + offset)));
                series.setTitle(title, null);
                series.setSmooth(false);
            }
        }
    }
}
