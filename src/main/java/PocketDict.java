/*
 * Provides a phone dictionary lookup as a MIDP MIDlet. The constructor reads dictionary names from
 * setting.dat into a menu, and commandAction drives every screen change by checking which
 * displayable raised the command. Choosing a dictionary sets pathPrefix and indexPath and opens a
 * search box. A search lowercases the query, findBlock scans the index file to pick a numbered
 * data block, and that block is then scanned for up to four entries starting near the query. The
 * result words fill a list, and their translations are kept in a parallel vector, so a list
 * position selects the translation shown.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Main menu entries are the dictionary names from setting.dat followed by Help, About and Exit, so
 * Help sits at index dictionaryCount, About at dictionaryCount + 1 and Exit at dictionaryCount + 2.
 */
public class PocketDict extends MIDlet implements CommandListener {
   /**
    * Built once in the constructor and reused as the return target of the search, help and about
    * screens.
    */
   private List menuList = null;
   private Form helpForm;
   private Form aboutForm;
   /**
    * Rebuilt each time a dictionary is chosen; the result list's Back returns to this same object,
    * so the typed text survives.
    */
   private TextBox searchBox;
   /**
    * commandAction matches commands by identity, so these fields must hold the instances added to
    * the current searchBox.
    */
   private Command backCommand;
   private Command searchCommand;
   /**
    * Holds '/' plus the chosen dictionary name; each block file is this prefix plus a five-digit
    * number plus .dic.
    */
   private String pathPrefix;
   private String indexPath;
   private Vector dictionaryNames = new Vector();
   /**
    * Number of names parsed from setting.dat, which is also the menu position of Help.
    */
   private int dictionaryCount;
   private int blockIndex;
   private List resultList = null;
   /**
    * Lowercased search text; findBlock and the data scan both compare against it, so it must be
    * set before findBlock runs.
    */
   private String query = "";
   private Form translationForm;
   private Command viewCommand;
   /**
    * resultWords and resultTranslations are filled in step, so position i in both, and in
    * resultList, is the same entry.
    */
   private Vector resultWords = new Vector();
   private Vector resultTranslations = new Vector();
   /**
    * Holds at most four, as capped by the data scan.
    */
   private int resultCount;
   private Command backResultCommand;
   /**
    * Non-null only when reading setting.dat threw IOException.
    */
   private Alert settingAlert = null;

   public PocketDict() {

      try {
         // setting.dat holds names that each end in '|', with a second '|' after the last one; for
         // example english|french|| gives english and french, dictionaryCount 2, and puts Help at
         // index 2.
         InputStream is = this.getClass().getResourceAsStream("setting.dat");
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         int c;
         boolean finish = false;
         dictionaryCount = 0;
         dictionaryNames.removeAllElements();
         while (!finish) {
            c = is.read();
            if (c != '|') {
               bos.write(c);
            }
            else {
               dictionaryNames.addElement(bos.toString());
               bos.reset();
               dictionaryCount++;
               // The byte after a separator either ends the list, when it is another '|', or is
               // the first character of the next name, so it is kept rather than dropped.
               c = is.read();
               if (c == '|') {
                  finish = true;
               }
               else {
                  bos.write(c);
               }
            }

         }

         is.close();
         bos.close();
      }
      catch (IOException ex) {
         // Names parsed before the failure stay in dictionaryNames and dictionaryCount, so the
         // menu below still lists them.
         settingAlert = new Alert("Error", "Cannot read setting.dat", null,
                                  AlertType.ERROR);
      }
      // IMPLICIT makes selecting an entry call commandAction with the list's select command, so no
      // command needs adding.
      menuList = new List("PocketDict", List.IMPLICIT);
      for (int i = 0; i < dictionaryCount; i++) {
         menuList.append((String) dictionaryNames.elementAt(i), null);
      }
      menuList.append("Help", null);
      menuList.append("About", null);
      menuList.append("Exit", null);
      menuList.setCommandListener(this);
   }

   public final void startApp() {
      // Each time startApp runs, a pending setting.dat error alert is shown first, and menuList
      // appears once the alert is dismissed.
      if (settingAlert != null) {
         Display.getDisplay(this).setCurrent(settingAlert, menuList);
      }
      else {
         Display.getDisplay(this).setCurrent(menuList);
      }
   }

   public final void pauseApp() {
   }

   public final void destroyApp(boolean unconditional) {
   }

   /**
    * Sets blockIndex to the data block that should hold query. The index file lists,
    * '|'-separated, the first word of each block, and counter numbers them from 1. Sets 0,
    * the index itself, when the index can't be read.
    */
   private void findBlock() {
      try {
         InputStream is = this.getClass().getResourceAsStream(indexPath);
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         String prev = null;
         int c;
         boolean finish = false;
         boolean found = false;
         String currentWord;
         // counter counts index words read so far, so while the n-th word is being handled counter
         // is n.
         blockIndex = 0;
         int counter = 0;
         boolean first = true;
         while (!finish) {
            c = is.read();
            if (c != '|') {
               bos.write(c);
            }
            else {

               // Index words are lowercased to match the lowercased query, so neither side's case
               // affects the comparison.
               currentWord = bos.toString().toLowerCase();
               bos.reset();
               counter++;
               if (first == true) {
                  first = false;
                  // A query at or before the first index word goes to block 1; with the index
                  // apple|mango|tree||, the query aa gives 1.
                  if (query.compareTo(currentWord) <= 0) {
                     finish = true;
                     found = true;
                     blockIndex = counter;
                  }
               }
               else {
                  // A query from prev inclusive up to currentWord exclusive belongs to the block
                  // that starts at prev, numbered counter - 1: banana lies between apple and mango
                  // and gives block 1, and orange gives block 2.
                  if ( (query.compareTo(prev)) >= 0) {
                     if ( (query.compareTo(currentWord)) < 0) {
                        finish = true;
                        found = true;
                        blockIndex = counter - 1;
                     }
                  }
               }
               prev = currentWord;
               c = is.read();
               // A '|' straight after a separator marks the end of the index.
               if (c == '|') {
                  finish = true;
               }
               else {
                  bos.write(c);
               }
            }
         }
         // A query at or past the last index word falls in the last block, so zebra with the
         // example index gives 3.
         if (found == false) {
            blockIndex = counter;
         }

         is.close();
         bos.close();
      }
      catch (IOException ex) {
         blockIndex = 0;
      }
   }

   /**
    * Dispatches on the displayable that raised the command. On the two implicit lists the selected
    * index decides the action, while the other screens compare the command against stored
    * instances.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (displayable == menuList) {
         if (menuList.getSelectedIndex() == dictionaryCount) {
            helpForm = new Form("Help");
            helpForm.append(new StringItem(null,
                                           "Type the word you are looking for. A list of closest word will appear. To see the translation press select button"));
            // Any command on helpForm, this Exit one included, is handled near the end of
            // commandAction by returning to menuList, not by ending the MIDlet.
            helpForm.addCommand(new Command("Exit", Command.EXIT, 1));
            helpForm.setCommandListener(this);
            Display.getDisplay(this).setCurrent(helpForm);
         }
         else if (menuList.getSelectedIndex() == dictionaryCount + 1) {
            aboutForm = new Form("About");
            aboutForm.append(new StringItem(null,
                                            "PocketDict 1.0\nCopyright © 2005 Nordleaf Software.\nAll rights reserved."));
            aboutForm.addCommand(new Command("Exit", Command.EXIT, 1));
            aboutForm.setCommandListener(this);
            Display.getDisplay(this).setCurrent(aboutForm);

         }
         else if (menuList.getSelectedIndex() == dictionaryCount + 2) {
            notifyDestroyed();
         }
         else {
            // Any index below dictionaryCount is a dictionary, and the loop finds which name it
            // matches.
            for (int i = 0; i < dictionaryCount; i++) {
               if (menuList.getSelectedIndex() == i) {
                  pathPrefix = "/".concat( (String) dictionaryNames.elementAt(i));
                  // For english this gives pathPrefix /english and indexPath /english00000.dic;
                  // the leading slash makes getResourceAsStream resolve from the root of the JAR,
                  // not the class's package.
                  indexPath = "/".concat( (String) dictionaryNames.elementAt(i)).
                      concat("00000").concat(".dic");
                  searchBox = new TextBox("Search Word", "", 50, TextField.ANY);
                  searchCommand = new Command("Search", Command.SCREEN, 2);
                  backCommand = new Command("Back", Command.BACK, 1);
                  searchBox.addCommand(searchCommand);
                  searchBox.addCommand(backCommand);
                  searchBox.setCommandListener(this);
                  Display.getDisplay(this).setCurrent(searchBox);

               }

            }
         }
      }
      else if (displayable == searchBox) {
         if (command == searchCommand) {
            // query is cleared first, so an empty submission leaves no earlier query behind.
            query = "";
            // An empty box shows a one-second alert and returns to the box without searching.
            if (searchBox.size() == 0) {
               Alert alert = new Alert("Error", "You must enter a text",
                                       null, AlertType.INFO);
               alert.setTimeout(1000);
               Display.getDisplay(this).setCurrent(alert, searchBox);

            }

            else {
               query = searchBox.getString().toLowerCase();
               findBlock();

               // Zero-pads blockIndex by prefixing 00000 and keeping the last five characters: 12
               // becomes 0000012, then 00012, giving /english00012.dic. An index above 99999 would
               // lose its leading digits.
               String blockIndexName = "00000".concat(Integer.toString(
                   blockIndex));
               blockIndexName = blockIndexName.substring(blockIndexName.length()
                   - 5);
               String dataPath = pathPrefix.concat(blockIndexName).concat(".dic");
               InputStream is = this.getClass().getResourceAsStream(dataPath);
               ByteArrayOutputStream bos = new ByteArrayOutputStream();
               try {
                  // Block 0 is the index itself: findBlock could not read it.
                  if (blockIndex == 0) {
                     throw new IOException();
                  }
                  int c;
                  boolean finish = false;
                  boolean found = false;
                  String currentWord = "";
                  String currentTranslation = "";
                  String prevWord = "";
                  String prevTranslation = "";
                  // Results from any earlier search are discarded before the block is scanned.
                  resultWords.removeAllElements();
                  resultTranslations.removeAllElements();
                  resultCount = 0;
                  boolean first = true;
                  // data file bytes are stored shifted up by one
                  while (!finish && resultCount < 4) {
                     // Each entry is a word and a translation, each ended by '|'. Scanning stops
                     // at the end of the block or once four results are collected.
                     c = is.read() - 1;
                     while (c != '|') {
                        bos.write(c);
                        c = is.read() - 1;
                     }

                     currentWord = bos.toString();
                     bos.reset();
                     c = is.read() - 1;
                     while (c != '|') {
                        bos.write(c);
                        c = is.read() - 1;
                     }

                     currentTranslation = bos.toString();
                     bos.reset();
                     // Here found marks where collecting starts. An entry is only added one
                     // iteration later, as prevWord, once the next entry has been read. A query at
                     // or before the first word starts collecting at the first entry.
                     if (first == true) {
                        first = false;
                        if (query.compareTo(currentWord.toLowerCase()) <= 0) {
                           found = true;
                        }
                     }
                     else {
                        // Once found is set, this test is skipped, so every later iteration adds
                        // the entry before it: the matching entry and those after it, in block
                        // order.
                        if (found == false) {
                           if ( (query.compareTo(prevWord.toLowerCase())) >= 0) {
                              if ( (query.compareTo(currentWord.toLowerCase())) <
                                  0) {
                                 found = true;
                              }
                           }
                        }
                        // For entries a, b, c, d, e, f and the query bb, the test first holds
                        // while reading c (b <= bb < c), so b, c, d and e are added and the loop
                        // stops at four.
                        if (found == true) {
                           resultWords.addElement(prevWord);
                           resultTranslations.addElement(prevTranslation);
                           resultCount++;

                        }
                     }
                     prevWord = currentWord;
                     prevTranslation = currentTranslation;

                     c = is.read() - 1;
                     // A '|' right after the translation's '|' ends the block; any other byte is
                     // the first character of the next word.
                     if (c == '|') {
                        finish = true;
                     }
                     else {
                        bos.write(c);
                     }

                  }
                  // The last entry read is never added inside the loop, so it is appended here
                  // when fewer than four were collected. If no position matched, as for a query
                  // past the last word, this is the only result.
                  if (resultCount < 4) {
                     resultWords.addElement(prevWord);
                     resultTranslations.addElement(prevTranslation);
                     resultCount++;                
                  }
                  is.close();
                  // List positions match indexes into resultTranslations, which both view paths
                  // below rely on.
                  resultList = new List("Result : ".concat(query),
                                        List.IMPLICIT);
                  for (int i = 0; i < resultCount; i++) {
                     resultList.append( (String) resultWords.elementAt(i), null);
                  }

                  // Commands are recreated for each search, and the identity checks in the
                  // resultList branch use these fields.
                  viewCommand = new Command("View", Command.SCREEN, 2);
                  backResultCommand = new Command("Back", Command.BACK, 1);
                  resultList.addCommand(viewCommand);
                  resultList.addCommand(backResultCommand);
                  resultList.setCommandListener(this);
                  Display.getDisplay(this).setCurrent(resultList);

               }
               catch (IOException ex) {
                  Alert alert = new Alert("Error", "Cannot read the dictionary",
                                          null, AlertType.ERROR);
                  Display.getDisplay(this).setCurrent(alert, searchBox);
               }
            }
         }
         else if (command == backCommand) {
            Display.getDisplay(this).setCurrent(menuList);
         }
      }
      else if (displayable == resultList) {
         // Back returns to the same searchBox, so the typed word is still there.
         if (command == backResultCommand) {
            Display.getDisplay(this).setCurrent(searchBox);
         }
         else if (command == viewCommand) {
            // View uses the list's current selection as the index into resultTranslations.
            translationForm =
                new Form("Translation");
            translationForm.append(new StringItem(null,
                (String)
                resultTranslations.elementAt(resultList.getSelectedIndex()
                                             )));
            translationForm.addCommand(new Command("Back", Command.BACK, 1));
            translationForm.setCommandListener(this);
            Display.getDisplay(this).setCurrent(translationForm);
         }
         else {
            // Any other command here is the implicit list's select action, and the loop maps the
            // selected index to its translation.
            for (int i = 0; i < resultCount; i++) {
               if (resultList.getSelectedIndex() == i) {
                  translationForm =
                      new Form("Translation");
                  translationForm.append(new StringItem(null,
                      (String) resultTranslations.elementAt(i)));
                  translationForm.addCommand(new Command("Back", Command.BACK, 1)
                      );
                  translationForm.setCommandListener(this);
                  Display.getDisplay(this).setCurrent(translationForm);
               }
            }
         }
      }
      else if (displayable == translationForm) {
         // Every command on translationForm, its Back included, returns to resultList.
         Display.getDisplay(this).setCurrent(resultList);
      }
      else if (displayable == aboutForm) {
         // The Exit command on the About form, like the one on Help below, leads back to the main
         // menu.
         Display.getDisplay(this).setCurrent(menuList);
      }
      else if (displayable == helpForm) {
         Display.getDisplay(this).setCurrent(menuList);
      }
   }
}
