/*
 * Tests a MassSpec window by building it on the event thread and driving it through its buttons,
 * answering its modal dialogs from the test thread. Before each test, setUp writes small number
 * files into a temporary folder and opens the window, and tearDown disposes every window. The
 * press helper clicks a button, waits for each dialog the click opens, and answers it with a File
 * or an option code, collecting the option panes' messages. The helpers find, windows, merged,
 * dataset and row then locate components, frames and chart data for the assertions.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFrame;
import org.jfree.data.category.CategoryDataset;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the real windows the way a user does: buttons are pressed on the event thread and the
 * modal file chooser and option panes are answered from the test thread.
 */
public class MassSpecTest
{
  /**
   * The option pane message expected whenever a file is added out of the known, control,
   * experimental sequence.
   */
  static final String ORDER = "Enter one known protein, THEN control files, THEN experimental files.";
  static final String KNOWN = "Add the known protein file";
  static final String CONTROL = "Add a control file";
  static final String EXPERIMENTAL = "Add an experimental file";
  /**
   * Kept as Integer so press can tell an option-pane reply apart from a File answer in its Object
   * varargs.
   */
  static final Integer OK = JOptionPane.OK_OPTION;
  static final Integer CANCEL = JOptionPane.CANCEL_OPTION;

  /**
   * A fresh directory is created for each test and deleted after it, so files and saved outputs
   * never carry over between tests.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  MassSpec app;
  /**
   * The bad file mixes a number with the line "abc" to provoke the number format error.
   */
  File known, ctrl1, ctrl2, exp1, bad;

  @Before
  public void setUp() throws Exception
  {
    // With epsilon 1.0 these snap down to 205.0, 38.0 and 100.0, so 38.11 in known and 38.7 in
    // ctrl1 become the same value.
    known = file("known.txt", "205.9", "38.11", "100.5");
    ctrl1 = file("ctrl1.txt", "38.7", "999.9");
    ctrl2 = file("ctrl2.txt", "38.2", "100.9");
    exp1 = file("exp1.txt", "205.1", "38.4", "777.0");
    bad = file("bad.txt", "38.1", "abc");
    // invokeAndWait both keeps Swing construction on the event thread and ensures app is assigned
    // before any test runs.
    SwingUtilities.invokeAndWait(() -> app = new MassSpec());
  }

  @After
  public void tearDown() throws Exception
  {
    // Disposing every window, including charts and merge frames, keeps the next test's windows()
    // lookups from seeing stale frames.
    SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
  }

  @Test
  public void startShowsTheButtonsAndTheEpsilonField()
  {
    assertTrue(app.isShowing());
    assertEquals("Mass Spec Tool", app.getTitle());
    for (String label : new String[] {KNOWN, CONTROL, EXPERIMENTAL, "Merge", "Quit"})
      assertNotNull(label, button(app, label));
    assertEquals("1.0", app.epsilonField.getText());
  }

  @Test
  public void loadingAFileSnapsItsValuesToEpsilonAndReportsBadInput() throws Exception
  {
    app.epsilonField.setText("x");
    // The epsilon is rejected before any chooser opens, so the only dialog is the error pane.
    assertEquals(List.of("Improper epsilon field"), press(app, KNOWN, OK));
    app.epsilonField.setText("1.0");
    // CANCEL is not a File, so press cancels the chooser; OK then closes the error that follows.
    assertEquals(List.of("File read error: no file selected"), press(app, KNOWN, CANCEL, OK));
    assertEquals(List.of("File is not in correct format"), press(app, KNOWN, bad, OK));
    assertEquals("Number format exception in file", app.statusLabel.getText());
    // A file that fails to parse adds no name to the list.
    assertTrue(app.stringList.strings.isEmpty());

    // An empty message list means no option pane opened at all.
    assertEquals(List.of(), press(app, KNOWN, known));
    assertEquals("205.0\n38.0\n100.0\n", app.textArea.getText());
    assertEquals("Added data set with 3 values from file known.txt", app.statusLabel.getText());
    // Epsilon is read per load, so ctrl1 snaps to the 0.5 grid: 38.7 becomes 38.5 and 999.9
    // becomes 999.5.
    app.epsilonField.setText("0.5");
    assertEquals(List.of(), press(app, CONTROL, ctrl1));
    assertEquals("38.5\n999.5\n", app.textArea.getText());
    assertEquals(List.of("known.txt", "ctrl1.txt"), app.stringList.strings);
  }

  @Test
  public void filesAreTakenOnlyAsOneKnownThenControlsThenExperimentals() throws Exception
  {
    assertEquals(List.of(ORDER), press(app, CONTROL, OK));
    // Each failed known load below (cancelled chooser, bad epsilon, bad file) must leave the
    // sequence at its start, so a control is still refused.
    press(app, KNOWN, CANCEL, OK);
    assertEquals(List.of(ORDER), press(app, CONTROL, OK));
    app.epsilonField.setText("x");
    press(app, KNOWN, OK);
    app.epsilonField.setText("1.0");
    assertEquals(List.of(ORDER), press(app, CONTROL, OK));
    press(app, KNOWN, bad, OK);
    assertEquals(List.of(ORDER), press(app, CONTROL, OK));

    assertEquals(List.of(), press(app, KNOWN, known));
    // An experimental file is refused straight after the known one and accepted only once a
    // control is in.
    assertEquals(List.of(ORDER), press(app, EXPERIMENTAL, OK));
    assertEquals(List.of(), press(app, CONTROL, ctrl1));
    assertEquals(List.of(), press(app, EXPERIMENTAL, exp1));
    assertEquals(List.of(ORDER), press(app, CONTROL, OK));
    assertEquals(List.of(ORDER), press(app, KNOWN, OK));
    assertEquals(List.of("known.txt", "ctrl1.txt", "exp1.txt"), app.stringList.strings);
  }

  @Test
  public void clickingAFileNameShowsItsValues() throws Exception
  {
    press(app, KNOWN, known);
    press(app, CONTROL, ctrl1);
    while (app.stringList.cellHeight == 0) Thread.sleep(20);
    // The midpoint of the first cell targets the first name, known.txt, although ctrl1 was loaded
    // last.
    int y = app.stringList.cellHeight / 2;
    SwingUtilities.invokeAndWait(() -> app.stringList.dispatchEvent(
        new MouseEvent(app.stringList, MouseEvent.MOUSE_CLICKED, 0, 0, 10, y, 1, false)));
    assertEquals("205.0\n38.0\n100.0\n", app.textArea.getText());
  }

  @Test
  public void mergeAnsweredYesShowsTheTextTablesAndSavesThem() throws Exception
  {
    press(app, KNOWN, known);
    press(app, CONTROL, ctrl1);
    press(app, EXPERIMENTAL, exp1);
    // YES selects the text tables rather than the charts.
    press(app, "Merge", JOptionPane.YES_OPTION);

    // Rows are sorted by value, with one column per file and blanks where a file lacks that value;
    // 777.0 and 999.0 appear only in their own files.
    assertEquals("   known.txt      ctrl1.txt      exp1.txt    \n"
        + "      38.0000        38.0000        38.0000  \n"
        + "     100.0000                                \n"
        + "     205.0000                      205.0000  \n"
        + "                                   777.0000  \n"
        + "                    999.0000                 \n", merged("Numerical Order").text);
    // Only the known file's values appear here, in the order that file lists them.
    assertEquals("   known.txt      ctrl1.txt      exp1.txt    \n"
        + "     205.0000                      205.0000  \n"
        + "      38.0000        38.0000        38.0000  \n"
        + "     100.0000                                \n", merged("Chronological Order").text);
    assertEquals("     999.0000", merged("Non-Matching Peptides for ctrl1").text);
    assertEquals("     777.0000", merged("Non-Matching Peptides for exp1").text);

    MergeFrame frame = merged("Numerical Order");
    File saved = new File(folder.getRoot(), "numerical.txt");
    // The padded path checks that the field's surrounding spaces are ignored when saving.
    frame.mergeFileField.setText(" " + saved.getPath() + " ");
    press(frame, "Save");
    // The file holds the table text followed by one line separator.
    assertEquals(frame.text + System.lineSeparator(), Files.readString(saved.toPath()));
  }

  @Test
  public void mergeAnsweredNoDrawsTheFrequencyAndDifferenceChartsOnly() throws Exception
  {
    press(app, KNOWN, known);
    press(app, CONTROL, ctrl1);
    press(app, CONTROL, ctrl2);
    press(app, EXPERIMENTAL, exp1);
    press(app, "Merge", JOptionPane.NO_OPTION);

    assertTrue(windows(MergeFrame.class).isEmpty());
    List<ChartFrame> charts = windows(ChartFrame.class);
    assertEquals(2, charts.size());
    CategoryDataset frequency = dataset(charts, "Experimental Frequency of Peptide Occurrence");
    // Rows are read in column order. Here that is 205, 38, 100, each the percentage of control
    // files holding the value: 38 is in both controls (100) and 100 is only in ctrl2 (50).
    assertEquals(List.of(0.0, 100.0, 50.0), row(frequency, "Control"));
    assertEquals(List.of(100.0, 100.0, 0.0), row(frequency, "Experimental"));
    CategoryDataset difference = dataset(charts, "Difference in Frequency Between Control and Experimental Samples");
    assertEquals(List.of(0.0, 0.0, 50.0), row(difference, ""));

    // The chart save window is the frame whose text field starts out holding graph.png.
    JFrame save = windows(JFrame.class).stream().filter(f -> find(f, "graph.png") != null).findFirst().get();
    File png = new File(folder.getRoot(), "graph.png");
    ((JTextField)find(save, "graph.png")).setText(png.getPath());
    press(save, "Save");
    // Bytes 1 to 3 of the PNG file signature spell PNG, which shows a real image was written.
    assertEquals("PNG", new String(Files.readAllBytes(png.toPath()), 1, 3, "US-ASCII"));
  }

  @Test
  public void withoutExperimentalFilesOnlyTheFrequencyChartIsDrawn() throws Exception
  {
    press(app, KNOWN, known);
    press(app, CONTROL, ctrl1);
    press(app, "Merge", JOptionPane.NO_OPTION);

    List<ChartFrame> charts = windows(ChartFrame.class);
    assertEquals(1, charts.size());
    CategoryDataset frequency = dataset(charts, "Experimental Frequency of Peptide Occurrence");
    // With no experimental file, the chart has a Control row only.
    assertEquals(List.of("Control"), frequency.getRowKeys());
  }

  @Test
  public void quitAnsweredCancelKeepsTheProgramRunning() throws Exception
  {
    // Cancelling the quit confirmation must leave the main window showing.
    assertEquals(List.of("Are you sure you want to quit?"), press(app, "Quit", CANCEL));
    assertTrue(app.isShowing());
  }

  File file(String name, String... lines) throws Exception
  {
    File f = new File(folder.getRoot(), name);
    // Files.write ends each line with the platform line separator.
    Files.write(f.toPath(), Arrays.asList(lines));
    return f;
  }

  /**
   * Presses the button on the event thread, then answers each modal dialog that it opens in turn:
   * a File is chosen in a file chooser (anything else cancels it), an Integer is an option pane's
   * reply. Returns the option panes' messages.
   */
  static List<String> press(Container root, String label, Object... answers) throws Exception
  {
    JButton b = button(root, label);
    // invokeLater instead of invokeAndWait, because the click may block on the event thread inside
    // a modal dialog and waiting for it would hang the test thread.
    SwingUtilities.invokeLater(b::doClick);
    List<String> messages = new ArrayList<>();
    for (Object answer : answers)
    {
      Component c = null;
      // Polls every 20 ms and fails after 10 seconds if no dialog appears for this answer.
      for (long end = System.currentTimeMillis() + 10000; c == null; Thread.sleep(20))
      {
        assertTrue("no dialog for " + answer, System.currentTimeMillis() < end);
        // Takes the content pane's first component of a showing JDialog, which is where an option
        // pane or file chooser sits in dialogs built by those classes.
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing()) c = ((JDialog)w).getContentPane().getComponent(0);
      }
      Component dialog = c;
      // The message is read before answering, since setting the value closes the pane.
      if (dialog instanceof JOptionPane) messages.add(String.valueOf(((JOptionPane)dialog).getMessage()));
      SwingUtilities.invokeAndWait(() -> {
        // Setting an option pane's value closes its dialog, and the blocked show call returns that
        // value.
        if (dialog instanceof JOptionPane) ((JOptionPane)dialog).setValue(answer);
        else if (answer instanceof File)
        {
          ((JFileChooser)dialog).setSelectedFile((File)answer);
          ((JFileChooser)dialog).approveSelection();
        }
        else ((JFileChooser)dialog).cancelSelection();
      });
    }
    // An empty task queued after the answers lets the events they triggered finish before the
    // caller asserts.
    SwingUtilities.invokeAndWait(() -> {});
    return messages;
  }

  static JButton button(Container root, String label)
  {
    return (JButton)find(root, label);
  }

  /** The first button or text field under root that shows text. */
  static Component find(Container root, String text)
  {
    // A depth-first search in component order, so the first match found wins.
    for (Component c : root.getComponents())
    {
      if (c instanceof JButton && text.equals(((JButton)c).getText())
          || c instanceof JTextField && text.equals(((JTextField)c).getText())) return c;
      Component found = c instanceof Container ? find((Container)c, text) : null;
      if (found != null) return found;
    }
    return null;
  }

  static <T> List<T> windows(Class<T> type)
  {
    List<T> list = new ArrayList<>();
    // Windows that are disposed or hidden are skipped, so only frames currently on screen count.
    for (Window w : Window.getWindows()) if (w.isShowing() && type.isInstance(w)) list.add(type.cast(w));
    return list;
  }

  static MergeFrame merged(String title)
  {
    for (MergeFrame f : windows(MergeFrame.class)) if (f.getTitle().equals(title)) return f;
    throw new AssertionError("no window " + title);
  }

  static CategoryDataset dataset(List<ChartFrame> charts, String title)
  {
    for (ChartFrame f : charts)
    {
      // Charts are matched by their title text, and the dataset is taken from the category plot.
      if (f.getChartPanel().getChart().getTitle().getText().equals(title))
        return f.getChartPanel().getChart().getCategoryPlot().getDataset();
    }
    throw new AssertionError("no chart " + title);
  }

  static List<Double> row(CategoryDataset data, String key)
  {
    List<Double> values = new ArrayList<>();
    // Values are collected in the dataset's column-key order.
    for (Object column : data.getColumnKeys()) values.add(data.getValue(key, (Comparable)column).doubleValue());
    return values;
  }
}
