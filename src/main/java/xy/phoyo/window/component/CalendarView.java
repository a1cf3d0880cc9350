/*
 * Builds a month calendar panel: the uppercased full month name on top and a seven-column grid
 * below holding seven weekday headers followed by six weeks of day numbers. firstDayInWeek shifts
 * the week start from Sunday (0 Sunday, 1 Monday), and months are zero-based as in
 * java.util.Calendar. Cells outside the month are blank labels, so the grid always holds 49 cells.
 * The formats are static and use the default locale.
 */
package xy.phoyo.window.component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import xy.phoyo.util.ImageUtils;

public class CalendarView extends JPanel {
    private static final long serialVersionUID = 1L;
    
    // ===================
    // Formaty
    // ===================
     private static SimpleDateFormat dayInMontFormat = new SimpleDateFormat("dd");
     private static SimpleDateFormat dayInWeekFormat = new SimpleDateFormat("EE");  
     /**
      * Four or more M letters give the full month name.
      */
     private static SimpleDateFormat monthNameFormat = new SimpleDateFormat("MMMMMMMMMM");
    
     
  // ==================================================
     // Tworzymy panel kalendarza
     // ==================================================
    public CalendarView(int year, int month, int firstDayInWeek, Color montNameColor, Color dayInWeekColor, Color dayInMonthColor) {
        this.setLayout(new BorderLayout());
        
        // =======================
        // Przygotowanie Calendar'a
        // =======================
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, 1);
        
        /* Nazwa miesiąca */ 
        JLabel monthNameLabel = this.createLabel(monthNameFormat.format(calendar.getTime()).toUpperCase(), montNameColor);
        monthNameLabel.setHorizontalAlignment(JLabel.CENTER);
        this.add(monthNameLabel, BorderLayout.NORTH);
        
        JPanel daysPanel = new JPanel();
        this.add(daysPanel, BorderLayout.CENTER);
        daysPanel.setLayout(new GridLayout(0, 7));
        daysPanel.setOpaque(false);
        
        // =======================
        // Nagłówki dni w tygodniu
        // =======================
        calendar.add(Calendar.DATE, -calendar.get(Calendar.DAY_OF_WEEK) + 1 +firstDayInWeek);
        for(int dayInWeek = 0; dayInWeek < 7; dayInWeek++)
        {
          String dayInWeekName = dayInWeekFormat.format(calendar.getTime());
          dayInWeekName = this.fixDayInWeekName(dayInWeekName);
          daysPanel.add(this.createLabel(dayInWeekName, dayInWeekColor));
          calendar.add(Calendar.DATE, 1);
        }   
        
        // =======================
        // Dni miesiaca
        // =======================
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, 1);
        // Steps back to the first grid day; the +7 keeps the modulus non-negative. Thursday 1
        // February with a Monday start: (5-1-1+7)%7 = 3 days back. A Sunday 1st with a Monday
        // start gives (1-1-1+7)%7 = 6 days back, to the previous Monday.
        calendar.add(Calendar.DATE, -((calendar.get(Calendar.DAY_OF_WEEK) - 1 - firstDayInWeek + 7) % 7));
        // Six weeks of seven cells cover any month, since a 31-day month starting on the last grid
        // column spans six rows.
        for(int week = 0; week < 6; week++)
        {
          for(int dayInWeek = 0; dayInWeek < 7; dayInWeek++)
          {
            if(calendar.get(Calendar.MONTH) == month)
            {
              daysPanel.add(this.createLabel(dayInMontFormat.format(calendar.getTime()), dayInMonthColor));
            }
            else
            {
              // Days from neighbouring months become blank labels with no colour so the grid keeps
              // its column alignment.
              daysPanel.add(this.createLabel(" ", null));
            }
            calendar.add(Calendar.DATE, 1);
          }
        }   
    }

    
    // =========================================
    // Utworz etykiete
    // =========================================

    protected JLabel createLabel(String s, Color textColor) {
        JLabel result = new JLabel(s);
        result.setForeground(textColor);
        return result;
    }

    // =========================================
    // Napraw nazwy dni tygodnia
    // =========================================    
    private String fixDayInWeekName(String dayInWeekName) {
        // Keeps as many characters as the pattern has letters, two for "EE", and pads with two
        // spaces to widen the column; the formatted name must be at least that long.
        String result = dayInWeekName.substring(0,dayInWeekFormat.toPattern().length());
        result = result + "  ";
        return result;
    }
    
    // =========================
    // Metoda TestowaMain
    // =========================
    public static void main(String [] args) {
         // Renders February 2007 (month 1 is zero-based) with Monday-first weeks to an image and
         // shows it in a dialog.
         BufferedImage im = ImageUtils.getScreenShot(new CalendarView(2007, 1, 1, Color.RED, Color.BLUE, Color.BLACK));
        ImagePanel imPanel = new ImagePanel();
        imPanel.setPreferredSize(new Dimension(im.getWidth(), im.getHeight()));
        imPanel.setImage(im);   
        JOptionPane.showMessageDialog(null, imPanel);
       }

}
