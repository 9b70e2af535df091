/*
 * Builds a text table from a header row plus any number of data rows, and writes it line by line
 * to QLog.d under one tag. Column widths are worked out only when print runs, so rows added after
 * a print appear, with fresh widths, on the next print. Each column is one wider than its longest
 * cell or header. For example, header "id" and cells "7" and "1234" give width 5.
 */
package com.obnetra.android.utilities.logging;

import com.obnetra.android.utilities.QLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LogTable {
    private List<String> headers;
    private List<List<String>> lines;
    private List<Integer> spans;
    private String tag;

    public static LogTable create(String tag, String... headers) {
        return new LogTable(tag, Arrays.asList(headers));
    }

    private LogTable(String tag, List<String> headers) {
        this.tag = tag;
        this.headers = headers;
        spans = new ArrayList<Integer>(headers.size());
        lines = new ArrayList<List<String>>();
    }

    public void print() {
        // Spans must be computed first, because the header, rows and borders all read them.
        calculateColumnSpans();
        printHeader();
        printLines();
        closeTable();
    }

    private void calculateColumnSpans() {
        spans = new ArrayList<Integer>(headers.size());
        for (int i = 0; i < headers.size(); i++) {
            spans.add(i, headers.get(i).length() + 1);
        }

        for (int i = 0; i < lines.size(); i++) {
            List<String> line = lines.get(i);
            for (int j = 0; j < line.size(); j++) {
                int currentSpan = spans.get(j);
                int candidateSpan = line.get(j).length() + 1; // + 1 for margin
                if (candidateSpan > currentSpan) {
                    spans.set(j, candidateSpan);
                }
            }
        }
    }

    private void printHeader() {
        QLog.d(tag, times("-", sum(spans) + headers.size()));
        QLog.d(tag, formHeader());
        QLog.d(tag, times("-", sum(spans) + headers.size()));
    }

    private void printLines() {
        for (List<String> line : lines) {
            StringBuilder text = new StringBuilder();
            for (int j = 0; j < line.size(); j++) {
                text.append("|").append(align(line.get(j), spans.get(j)));
            }
            text.append("|");

            QLog.d(tag, text.toString());
        }
    }

    public void addLine(String... args) {
        // Each row must have exactly one value per header.
        if (args.length != headers.size()) {
            throw new IllegalArgumentException("Argument count doesn't match column count!");
        }

        for (int i = 0; i < args.length; i++) {
            // Nulls are replaced in the caller's varargs array itself. The stored row is backed by
            // that array, so later changes to it show in the table.
            if (args[i] == null) {
                args[i] = "";
            }
        }

        lines.add(Arrays.asList(args));
    }

    private void closeTable() {
        QLog.d(tag, times("-", sum(spans) + headers.size()));
    }

    private String times(String string, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(string);
        }
        return sb.toString();
    }

    private int sum(List<Integer> integers) {
        int s = 0;
        for (int integer : integers) {
            s += integer;
        }
        return s;
    }

    private String align(String text, int size) {
        // Pads with spaces up to size. After spans are computed, every cell is shorter than its
        // span, so at least one space follows.
        return text + times(" ", size - text.length());
    }

    private String formHeader() {
        StringBuilder header = new StringBuilder();
        for (int i = 0; i < headers.size(); i++) {
            header.append("|").append(align(headers.get(i), spans.get(i)));
        }
        header.append("|");
        return header.toString();
    }
}
