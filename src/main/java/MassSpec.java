/*
 * Loads files of one number per line, rounds each value down to a multiple of epsilon, and
 * compares the files against a first "known" file. The buttons enforce the loading order: one
 * known file, then control files, then experimental files. That order fixes the layout of
 * dataCollection: index 0 is the known file, 1..numberCtrl are the controls, and the rest are
 * experimental. Merge builds text tables and charts that count, for each known value, the
 * percentage of control and experimental files containing it. The list on the left selects which
 * file's values the text area shows.
 */
import com.sharkysoft.printf.Printf;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartFrame;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

public class MassSpec extends JFrame
{
	/**
	 * Counts opened output windows; it is passed to each MergeFrame and staggers the chart
	 * windows' screen positions.
	 */
	int count = 0;

  JLabel statusLabel;
  ClickableStringList stringList;
  JTextField epsilonField;
  JTextArea textArea;

  /**
   * Stays true until a known file has been read successfully, so the known button only works once.
   */
  boolean first = true;
  /**
   * Set once an experimental file is added; after that, no more control files are accepted.
   */
  boolean biotin = false;
  boolean know = false;
  /**
   * addFile sets this false on any failure; each button handler checks it, then resets it to true
   * for the next attempt.
   */
  boolean fileEntered = true;
  boolean ctrl = false;

  /**
   * Parallel to the entries of stringList: both get a new element in the same successful addFile
   * call, so a clicked row index is also a dataCollection index.
   */
  Vector dataCollection;
  /**
   * Rounded values of the known file in file order; every DataSet shares this same vector.
   */
  Vector known;
  double epsilon = 1.0;

  /**
   * Counts of accepted control and experimental files. graph uses them to find each group's range
   * in dataCollection and to turn counts into percentages.
   */
  int numberCtrl = 0;
  int numberBiotin = 0;

  public MassSpec()
  {
    this.setTitle("Mass Spec Tool");
    this.setSize(1000, 500);
    setResizable(true);
    setBackground(Color.gray);

    Container cPane = getContentPane();

    Border border = BorderFactory.createLineBorder(Color.black);
    statusLabel = new JLabel(" ");
    statusLabel.setBorder(border);
    cPane.add(statusLabel, "North");

    stringList = new ClickableStringList();
    stringList.setStringListListener(new StringListListener()
    {
      public void stringClicked(int stringNum)
       {
        changeDataSet(stringNum);
       }
    });

    textArea = new JTextArea();
    textArea.setEditable(false);
    textArea.setFont(new Font("Courier", Font.PLAIN, 15));
    JScrollPane scrollPane = new JScrollPane(textArea);

    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, stringList, scrollPane);
    splitPane.setOneTouchExpandable(true);
    splitPane.setDividerLocation(0.3);
    splitPane.setDividerLocation(200);

    cPane.add(splitPane, "Center");

    JPanel bottomPanel = makeBottomPanel();
    getContentPane().add(bottomPanel, "South");

    setVisible(true);
  }

  /**
   * Builds the button row. The three add buttons each call addFile and update the state flags only
   * when fileEntered stayed true, so a failed load changes nothing.
   */
  private JPanel makeBottomPanel()
  {
    JPanel panel = new JPanel();

    JButton b = new JButton("Add the known protein file");
    b.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent a)
      {
        if(first)
        {
          addFile();
          if(fileEntered)
          {
            know = true;
          }
          fileEntered = true;
        }
        else
        {
          errorDialog("Enter one known protein, THEN control files, THEN experimental files.");
        }
      }
    });
    panel.add(b);

    b = new JButton("Add a control file");
    b.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent a)
      {
        // Controls need the known file and are refused once an experimental file exists, which
        // keeps all controls ahead of experimental files in dataCollection.
        if(!biotin && know)
        {
          addFile();
          if(fileEntered)
          {
            ctrl = true;
            numberCtrl++;
          }
          fileEntered = true;
        }
        else
        {
          errorDialog("Enter one known protein, THEN control files, THEN experimental files.");
        }
      }
    });
    panel.add(b);

    b = new JButton("Add an experimental file");
    b.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent a)
      {
        // Experimental files need at least one control already loaded.
        if(ctrl && know)
        {
          addFile();
          if(fileEntered)
          {
		    numberBiotin++;
		    System.out.println(numberBiotin);
            biotin = true;
          }
          fileEntered = true;
        }
        else
        {
          errorDialog("Enter one known protein, THEN control files, THEN experimental files.");
        }
      }
    });
    panel.add(b);

    panel.add(new JLabel("    "));  //  space
    panel.add(new JLabel("Epsilon: "));
    epsilonField = new JTextField(10);
    epsilonField.setText("1.0");
    panel.add(epsilonField);

    panel.add(new JLabel("    "));  //  space
    b = new JButton("Merge");
    b.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent a)
      {
        if(!know)
        {
          errorDialog("Enter one known protein, THEN control files, THEN experimental files.");
          return;
        }
		int tf = JOptionPane.showConfirmDialog(null, "Show text files?");
		// The text merges run on Yes, Cancel or a closed dialog; the graph is drawn in every case.
		if(tf != JOptionPane.NO_OPTION)
		{
			merge();
			secondMerge();
			nonMatching();
		}
        graph();
      }
    });
    panel.add(b);

    panel.add(new JLabel("    "));  //  space
    b = new JButton("Quit");
    b.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent a)
      {
        quit();
      }
    });
    panel.add(b);

    return panel;
  }

  /**
   * Reads epsilon, lets the user pick a file and appends it as a new DataSet. Epsilon is parsed
   * again on every call, so files added after the field changes are rounded with the new value. A
   * bad epsilon, no selection or a bad file leaves fileEntered false and adds nothing.
   */
  private void addFile()
  {
    try
    {
      epsilon = Double.parseDouble((epsilonField.getText()).trim());

      JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
      fc.showOpenDialog(null);

      File file = fc.getSelectedFile();
      if (file == null)
      {
        errorDialog("File read error: no file selected");
        fileEntered = false;
        return;
      }

      if(first)
      {
        known = readValues(file);
        // When the file is the known one, it is read twice: once into known and once below as its
        // own data set, so it becomes dataCollection index 0.
        first = (known == null);
      }

      Vector numbers = readValues(file);
      if (numbers == null)
      {
        errorDialog("File is not in correct format");
        fileEntered = false;
        return;
      }

      stringList.addString(file.getName());
      if (dataCollection == null) dataCollection = new Vector();
      DataSet set = new DataSet();
      set.name = file.getName();
      set.numbers = numbers;
      set.known = known;
      dataCollection.add(set);
      textArea.setText(makeText(numbers));
      status("Added data set with " + numbers.size() + " values from file " + set.name);
    }
    catch(NumberFormatException e)
    {
      errorDialog("Improper epsilon field");
      fileEntered = false;
    }
  }

  /**
   * Returns the rounded values line by line, or null for an empty file, an I/O error or any line
   * that does not parse. A blank line also counts as not parsing, because the trimmed empty string
   * fails parseDouble.
   */
  private Vector readValues(File file)
  {
    status("Reading file: " + file.getName());
    try (LineNumberReader lnr = new LineNumberReader(new FileReader(file)))
    {
      String line = lnr.readLine();
      if (line == null) return null;
      Vector numbers = new Vector();
      while (line != null)
      {
        line=line.trim();
        double x = Double.parseDouble(line);
        x = round(x);
        numbers.add(new Double(x));
        line = lnr.readLine();
      }
      return numbers;
    }
    catch (IOException e)
    {
      error("Bad data in file");
    }
    catch (NumberFormatException e2)
    {
      error("Number format exception in file");
    }
    return null;
  }

  double round(double x)
  {  //  truncates toward zero to a multiple of epsilon, e.g. 38.11 to 38.0 for epsilon 1.0
    // A zero or negative epsilon leaves values unrounded.
    if (epsilon <= 0.0) return x;
    double y = x / epsilon;
    // The int cast truncates toward zero, so -38.7 with epsilon 1.0 gives -38.0; with epsilon 0.5,
    // 38.7 becomes 77.4, then 77, then 38.5.
    int k = (int)y;
    return k*epsilon;
  }

  private String makeText(Vector numbers)
  {
    if (numbers == null) return "";
    String str = "";
    for (int i=0; i<numbers.size(); i++)
    {
      str += numbers.get(i) + "\n";
    }
    return str;
  }

  private void changeDataSet(int dataset)
  {
    // Ignores indices outside the loaded sets; row and set indices match because both lists grow
    // together.
    if (dataset < 0 || dataset >= dataCollection.size()) return;
    DataSet set = (DataSet)dataCollection.get(dataset);
    textArea.setText(makeText(set.numbers));
  }

  /**
   * Writes a table with one column per file and one row per distinct value across all files, in
   * ascending order; a cell shows the value if that file has it, otherwise blanks. Every cell and
   * header is 15 characters wide, so columns line up.
   */
  private void merge()
  {
    Vector fullSet = new Vector();

    //  put all values of all sets in fullSet
    for (int k=0; k<dataCollection.size(); k++)
    {
      DataSet set = (DataSet)dataCollection.get(k);
      for (int i=0; i<set.numbers.size(); i++)
      {
        Double X = (Double)set.numbers.get(i);
        // Values match by Double.equals, so only values rounded to exactly the same double merge
        // into one row.
        if (! fullSet.contains(X)) fullSet.add(X);
      }
    }

    Double[] fullSetArray = new Double[fullSet.size()];

    for (int i=0; i<fullSet.size(); i++)
    {
      fullSetArray[i] = (Double)fullSet.get(i);
    }

    Arrays.sort(fullSetArray);

    //  fullSet is full set (unordered)

    for (int k=0; k<dataCollection.size(); k++)
    {
      DataSet set = (DataSet)dataCollection.get(k);
      String nameStr = makeFixedString(15, set.name);
      Vector strings = new Vector();
      strings.add(nameStr);

      for (int i=0; i<fullSet.size(); i++)
      {
        Double X = fullSetArray[i];
        Double[] dArray = new Double[1];
        dArray[0] = X;
        String s = "";
        if (set.numbers.contains(X))
        {
			// Width 13 plus two spaces gives 15 characters, the same as the blank cell and the
			// header.
			s = Printf.format("%13.4lf  ", dArray);
		}
		else
		{
			s = Printf.format("               ");
        }
        strings.add(s);
      }

      // Entry 0 is the header, so each set's strings has one more entry than there are rows, which
      // is why the join below runs to <= size.
      set.strings = strings;  //  each line of data
    }

    String finalStr = "";

    //  header line plus one line per value
    for (int i=0; i<=fullSet.size(); i++)
    {
      for (int k=0; k<dataCollection.size(); k++)
      {
        DataSet set = (DataSet)dataCollection.get(k);
        finalStr += set.strings.get(i);
      }
      finalStr += "\n";
    }

    count++;
	new MergeFrame(finalStr, "Numerical Order.txt", count);
	// The main window is disposed after the table window is opened.
	dispose();
  }

  /**
   * Builds the same kind of table as merge, but its rows are the known file's values in the order
   * they appear in that file, unsorted and including any repeats.
   */
  private void secondMerge()
  {
    Double[] fullSetArray = new Double[known.size()];

    for (int i=0; i<known.size(); i++)
    {
      fullSetArray[i] = (Double)known.get(i);
    }

    for (int k=0; k<dataCollection.size(); k++)
    {
      DataSet set = (DataSet)dataCollection.get(k);
      String nameStr = makeFixedString(15, set.name);
      Vector strings = new Vector();
      strings.add(nameStr);

      for (int i=0; i<known.size(); i++)
      {
        Double X = fullSetArray[i];
        Double[] dArray = new Double[1];
        dArray[0] = X;
        String s = "";
        if (set.numbers.contains(X))
        {
			s = Printf.format("%13.4lf  ", dArray);
		}
		else
		{
			s = Printf.format("               ");
        }
        strings.add(s);
      }

      set.strings = strings;  //  each line of data
    }

    String finalStr = "";

    //  header line plus one line per known value
    for (int i=0; i<=known.size(); i++)
    {
      for (int k=0; k<dataCollection.size(); k++)
      {
        DataSet set = (DataSet)dataCollection.get(k);
        finalStr += set.strings.get(i);
      }
      finalStr += "\n";
    }

    count++;
	new MergeFrame(finalStr, "Chronological Order.txt", count);
	dispose();
  }

  /**
   * For each non-known file, opens a window listing its values that are absent from the known
   * file, one per line. Entries found in known stay empty strings and get no newline, so they
   * leave no gap.
   */
  private void nonMatching()
  {
    for (int k=0; k<dataCollection.size(); k++)
    {
      DataSet set = (DataSet)dataCollection.get(k);
      Vector strings = new Vector();

      for (int i=0; i<set.numbers.size(); i++)
      {
        Double X = (Double)set.numbers.get(i);
        Double[] dArray = new Double[1];
        dArray[0] = X;
        String s = "";

        if (!set.known.contains(X))
        {
			s = Printf.format("%13.4lf  ", dArray);
		}

        strings.add(s);
      }

      set.strings = strings;  //  each line of data
    }

    // Starts at 1 to skip the known file itself, whose values are all in known.
    for (int i=1; i<dataCollection.size(); i++)
    {
      DataSet set = (DataSet)dataCollection.get(i);
      String finalStr = "";

      for (int k=0; k<set.numbers.size(); k++)
      {
        finalStr += set.strings.get(k);

        if(set.strings.get(k) != "")
        {
          finalStr += "\n";
        }
      }

      // trim removes the first entry's left padding and the trailing newline; five spaces are then
      // put in front.
      finalStr = finalStr.trim();
      finalStr = "     " + finalStr;
      count++;

	  new MergeFrame(finalStr, "Non-Matching Peptides for " + set.name, count);


    }
    dispose();
  }

  /**
   * Charts, for each known value, the percentage of control files and of experimental files
   * containing it. When experimental files exist, a second chart shows the control percentage
   * minus the experimental percentage, floored at 0.
   */
  private void graph()
  {
	System.out.println("Control " + numberCtrl + ", Biotin " + numberBiotin);
    count++;  //window count

    // Each array has one slot per known value; series labels are 1-based positions in the known
    // file.
    Double[] diffCB = new Double[known.size()];
    Double[] controlData = new Double[known.size()];
  	Double[] biotinData = new Double[known.size()];
  	String[] series = new String[known.size()];
    Double[] fullSetArray = new Double[known.size()];
  	String explainError = "";

    for (int i=0; i<known.size(); i++)
    {
  	  fullSetArray[i] = (Double)known.get(i);
  	  series[i]  = String.valueOf(i+1);
  	  controlData[i] = 0.0;
  	  biotinData[i] = 0.0;
    }

	// Controls occupy dataCollection indices 1..numberCtrl, right after the known file at 0.
	for(int k=1; k <= numberCtrl; k++)
	{
	  DataSet set = (DataSet)dataCollection.get(k);
	  String nameStr = makeFixedString(15, set.name);

	  for (int i=0; i<known.size(); i++)
	  {
	    Double X = fullSetArray[i];

	    if (set.numbers.contains(X))
	    {
		  controlData[i] = controlData[i] + 1;
		}
		else
		{
		  explainError += "Peptide mass " + X + " is missing in " + nameStr.substring(0, nameStr.length()-4) + "\n";
		}
	  }
	}

	for(int k=numberCtrl+1; k < dataCollection.size(); k++)
	{
	  DataSet set = (DataSet)dataCollection.get(k);
	  String nameStr = makeFixedString(15, set.name);

	  for (int i=0; i<known.size(); i++)
	  {
	    Double X = fullSetArray[i];

	    if (set.numbers.contains(X))
	    {
		  biotinData[i] = biotinData[i] + 1;
		}
		else
		{
		  explainError += "Peptide mass " + X + " is missing in " + nameStr.substring(0, nameStr.length()-4) + "\n";
		}
	  }
	}

    for(int i=0; i < known.size(); i++)
    {
  	  // Example: 3 control files with the value in 2 give 66.67; with no experimental files, 0.0/0
  	  // makes the experimental figure NaN, which is why that series and the difference chart are
  	  // only built when numberBiotin is nonzero.
  	  biotinData[i] = (biotinData[i] / numberBiotin)*100;
  	  controlData[i] = (controlData[i] / numberCtrl)*100;

  	  diffCB[i] = controlData[i] - biotinData[i];

  	  // Example: control 100 and experimental 25 give 75, while control 25 and experimental 50
  	  // give -25, shown as 0.
  	  if(diffCB[i] < 0)
  	  {
  	    diffCB[i] = 0.0;
  	  }
    }

      DefaultCategoryDataset categoryDataset = new DefaultCategoryDataset();

      for(int i=0; i < series.length; i++)
      {
        categoryDataset.addValue(controlData[i], "Control", series[i]);
        if(numberBiotin != 0)
        {
          categoryDataset.addValue(biotinData[i], "Experimental", series[i]);
        }
      }

      final JFreeChart chart = ChartFactory.createBarChart("Experimental Frequency of Peptide Occurrence", "Peptide Position", "Percent of Experimental Files", categoryDataset, PlotOrientation.VERTICAL, true, true, false);
      final ChartFrame frame = new ChartFrame("First", chart);

      final JTextField mergeFileField = new JTextField(10);
      mergeFileField.setText("graph.png");

      JButton b = new JButton("Save");
      b.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent a)
        {
          try
          {
            // Saves a 1000 by 600 PNG to the path typed in the field, relative to the working
            // directory.
            ChartUtilities.saveChartAsPNG(new File(mergeFileField.getText()), chart, 1000, 600);
          }
          catch (IOException e)
          {
            error("Error in writing file");
          }
        }
      });

      JButton a = new JButton("Done");
      a.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent a)
        {
          // Done asks for confirmation and then exits the program.
          quit();
        }
      });

      JPanel panel = new JPanel();
      final JFrame jf = new JFrame();
      jf.setTitle("Save graph?");
      panel.add(mergeFileField);
      panel.add(b);
      panel.add(a);
      panel.setSize(200, 100);
      jf.setSize(200, 100);
      jf.add(panel);
      // The windows are offset by count, e.g. count 3 puts them at (30, 60). count is incremented
      // afterward, so the difference chart opens further down.
      jf.setLocation(count*10, count*20);
      frame.setLocation(count*10, count*20);
      frame.setTitle("Frequency Graph");

      count++;

      frame.pack();
      frame.setVisible(true);
      jf.setVisible(true);

      if(numberBiotin != 0)
      {
        final DefaultCategoryDataset differenceDataset = new DefaultCategoryDataset();

        for(int i=0; i < series.length; i++)
        {
          differenceDataset.addValue(diffCB[i], "", series[i]);
        }

        final JFreeChart differenceChart = ChartFactory.createBarChart("Difference in Frequency Between Control and Experimental Samples", "Peptide Position", "Difference as Percent of Files", differenceDataset, PlotOrientation.VERTICAL, false, true, false);
        final ChartFrame diffFrame = new ChartFrame("First", differenceChart);

        final JTextField diffMergeFileField = new JTextField(10);
        diffMergeFileField.setText("difference graph.png");

        b = new JButton("Save");
        b.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent a)
          {
            try
            {
              ChartUtilities.saveChartAsPNG(new File(diffMergeFileField.getText()), differenceChart, 1000, 600);
            }
            catch (IOException e)
            {
              error("Error in writing file");
            }
          }
        });

        a = new JButton("Done");
        a.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent a)
          {
            quit();
         }
        });

        JPanel diffPanel = new JPanel();
        final JFrame diffjf = new JFrame();
        diffjf.setTitle("Save graph?");
        diffPanel.add(diffMergeFileField);
        diffPanel.add(b);
        diffPanel.add(a);
        diffPanel.setSize(200, 100);
        diffjf.setSize(200, 100);
        diffjf.add(diffPanel);
        diffjf.setLocation(count*10, count*20);
        diffFrame.setLocation(count*10, count*20);
        diffFrame.setTitle("Frequency Graph");

        diffFrame.pack();
        diffFrame.setVisible(true);
        diffjf.setVisible(true);

      }
  }

  /**
   * Exits only if the user picks OK in the confirmation.
   */
  private void quit()
  {
    if (sure("Are you sure you want to quit?"))
    {
      System.exit(0);
    }
  }

  /**
   * Pads str with spaces to exactly size characters, centered, or cuts it to its first size
   * characters. Example: "ab.txt" at size 15 gets 4 spaces before and 5 after; null gives all
   * blanks.
   */
  private String makeFixedString(int size, String str)
  {
    if (str == null) return makeBlanks(size);
    if (str.length() > size)
    {
      return str.substring(0, size);
    }
    int diff = size - str.length();
    int first = diff/2;
    int second = diff - first;
    return makeBlanks(first) + str + makeBlanks(second);
  }

  private String makeBlanks(int size)
  {
    String str = "";
    for (int i=0; i<size; i++)
    {
      str += " ";
    }
    return str;
  }

  boolean sure(String msg)
  {
    int reply = JOptionPane.showConfirmDialog(this, msg, null, JOptionPane.OK_CANCEL_OPTION);
    if(reply == JOptionPane.OK_OPTION)
    {
      return true;
    }
    return false;
  }

  void status(String msg)
  {
    statusLabel.setForeground(Color.black);
    statusLabel.setText(msg);
  }

  void error(String msg)
  {
    statusLabel.setForeground(Color.red);
    statusLabel.setText(msg);
  }

  /**
   * Only shows the message; the button the user picks is ignored.
   */
  void errorDialog(String msg)
  {
    JOptionPane.showConfirmDialog(this, msg, null, JOptionPane.DEFAULT_OPTION);
  }

  public static void main(String[] argv)
  {
    new MassSpec();
  }
}
