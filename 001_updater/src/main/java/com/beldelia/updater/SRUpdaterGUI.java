/*
 * Swing window for the updater: a progress bar on top, a red error area in the middle and a debug
 * area at the bottom. Debugger calls debug and error with each printed line, and SRUpdater calls
 * progress after each file; both text areas drop older text once they grow large.
 */
package com.beldelia.updater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultCaret;

public class SRUpdaterGUI extends JFrame {
    public SRUpdater manager;
    private JTextArea txtDebugger = new JTextArea();
    private JTextArea txtError = new JTextArea();
    private JProgressBar pb = new JProgressBar(0, 100);

    int w = 800;
    int h = 200;

    public SRUpdaterGUI(SRUpdater manager) {
        super("BeldeLia Updater");
        this.manager = manager;

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            System.out.println("GUI-Unable to set LookAndFeel");
        }

        setIcon();
        createComponents();

        setVisible(true);
        setSize(w,h);
        // Closing the window ends the JVM, which also stops any download in progress.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }

    private void setIcon() {
        try {
            URL url = getClass().getResource("/images/tray.png");
            // A missing icon resource leaves the default frame icon.
            if(url==null) return;
            setIconImage(Toolkit.getDefaultToolkit().getImage(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void progress(double progress) {
        // The cast truncates the fraction, so 66.67 shows as 66.
        pb.setValue((int)progress);
    }

    private void createComponents() {
        //TEXTAREAS
        JScrollPane spDebugger = new JScrollPane(txtDebugger,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        ((DefaultCaret)txtDebugger.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        JScrollPane spError = new JScrollPane(txtError,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        ((DefaultCaret)txtError.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        txtError.setForeground(Color.RED);


        //CONTAINER
        JPanel center = new JPanel(new BorderLayout());
        center.setBorder(new EmptyBorder(10, 10, 10, 10));

        JPanel progressjp = new JPanel(new BorderLayout());
        pb.setBorder(new EmptyBorder(0,0,10,0));
        progressjp.setPreferredSize(new Dimension(100,40));
        progressjp.add(pb,BorderLayout.CENTER);

        //PUT ALL COMPONENTS TO THE CENTER
        center.add(progressjp,BorderLayout.NORTH);
        center.add(spDebugger,BorderLayout.SOUTH);
        center.add(spError,BorderLayout.CENTER);

        //PUT CENTER TO THE CONTENTPANE
        this.add(center, BorderLayout.CENTER);
    }

    public void debug(String text) {
        txtDebugger.append(text+"\n");
        // Once past 30000 characters, the first 25000 are cut off, so 30010 characters leave the
        // last 5010.
        if(txtDebugger.getText().length()>30000) txtDebugger.setText(txtDebugger.getText().substring(25000));
    }

    public void error(String text) {
        txtError.append(text+"\n");
        if(txtError.getText().length()>30000) txtError.setText(txtError.getText().substring(25000));
    }

    public void clear() {
        txtDebugger.setText("");
        txtError.setText("");
    }
}
