/*
 * Shows a block of text read-only in a Swing window and lets the user write that text to a file
 * named in an editable field. The constructor builds the layout and makes the window visible. Save
 * writes the text stored at construction to the trimmed field value and reports any failure in a
 * dialog. Done ends the whole program, not only this window. The count argument offsets each new
 * window so that several windows stack diagonally.
 */
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

//***********************************************************************************************************************
class MergeFrame extends JFrame {

//=======================================================================================================================
//  Fields
//=======================================================================================================================

    JTextField mergeFileField;
    String text;

//=======================================================================================================================
//  Methods
//=======================================================================================================================
//    ----------
    public MergeFrame(String text, String title, int count) {
//    ----------
        this.text = text;

        setSize(600,700);
        // window title is the file name without its four-character extension
        setTitle(title.substring(0,title.length()-4));
        Container cPane = getContentPane();

        JTextArea textPane = new JTextArea();
        textPane.setFont(new Font("Courier", Font.PLAIN, 20));
        textPane.setEditable(false);
        textPane.setText(text);
        cPane.add(new JScrollPane(textPane), "Center");

        JPanel panel = new JPanel ();
        panel.add(new JLabel("    "));
        panel.add(new JLabel("Merge filename: "));
        mergeFileField = new JTextField(10);
        // The field starts with the full title, extension included, so Save defaults to that file
        // name.
        mergeFileField.setText(title);
        panel.add(mergeFileField);
        JButton button = new JButton("Save");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                save();
            }
        });
        panel.add(button);
        panel.add(new JLabel("    "));
        button = new JButton("Done");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // System.exit closes every open window along with this one.
                done();
             }
        });
        panel.add(button);
        cPane.add(panel, "South");

        // Each step of count moves the window 10 pixels right and 20 down, so count 3 places it at
        // (30, 60).
        setLocation(count*10,count*20);
        setVisible(true);

    }
//    ----
    private void save() {
//    ----
		try {
            String filename = mergeFileField.getText();
            filename = filename.trim();
            // FileWriter replaces any existing file with this name.
            PrintWriter pw = new PrintWriter(new FileWriter(filename));
            // println adds a line separator after the text.
            pw.println(text);
            pw.close();
        }
        catch (Exception e) {
            // Every exception lands here, including a blank or invalid name and any write failure.
            errorDialog("Could not open file for writing");
        }

    }
//    ----
    private void done() {
//    ----
	    System.exit(0);
    }
//    -----------------------------
    void errorDialog(String msg) {
//    -----------------------------
	    JOptionPane.showConfirmDialog(this, msg, null, JOptionPane.DEFAULT_OPTION);
    }
}
