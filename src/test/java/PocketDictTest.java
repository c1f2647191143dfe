/*
 * Starts the PocketDict MIDlet in MicroEmulator's headless host before each test and drives it
 * through the emulator's display, as the key presses would. Every action goes through pick or
 * press, which hand a command to act; act then polls until a different screen is current and
 * returns it. Tests then check list contents, form text, or which screen came back. The fields
 * midlet and menu are set once per test by start, and every later step begins from that menu.
 */
import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs PocketDict in MicroEmulator's headless host on the shipped setting.dat and dictionaries,
 * and drives it through its own screens and commands as the phone's keys do.
 */
public class PocketDictTest {
   private MIDlet midlet;
   private List menu;

   @Before
   public void start() throws Exception {
      // Captured before launching so the wait below can tell the new PocketDict instance from one
      // an earlier test left current.
      final MIDlet old = MIDletBridge.getCurrentMIDlet();
      Headless.main(new String[] {"PocketDict"});
      // Both checks are needed: the MIDlet may already be new while its menu List is not yet on
      // screen.
      waitUntil(new Condition() {
         public boolean holds() {
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            return now != old && now.getClass().getName().equals("PocketDict")
                && current() instanceof List;
         }
      });
      midlet = MIDletBridge.getCurrentMIDlet();
      menu = (List) current();
   }

   @Test
   public void startListsDictionariesThenHelpAboutExit() {
      // The other tests rely on this order: with two dictionaries, Help is index 2, About 3 and
      // Exit 4.
      assertEquals("[en, fr, Help, About, Exit]", strings(menu));
   }

   @Test
   public void helpShowsHelpTextAndReturns() throws Exception {
      Form help = (Form) pick(menu, 2);
      assertEquals("Help", help.getTitle());
      assertTrue(text(help).startsWith("Type the word you are looking for."));
      assertEquals(menu, press(help, "Exit"));
   }

   @Test
   public void aboutAfterHelpShowsAboutAndReturns() throws Exception {
      // Visiting Help first checks that the menu still works after returning from another screen.
      press(pick(menu, 2), "Exit");
      Form about = (Form) pick(menu, 3);
      assertEquals("PocketDict 1.0\nCopyright \u00a9 2005 Nordleaf Software.\nAll rights reserved.",
                   text(about));
      assertEquals(menu, press(about, "Exit"));
   }

   @Test
   public void exitEndsTheMidlet() throws Exception {
      // Exit opens no new screen, so success is judged by the emulator's current MIDlet changing.
      pick(menu, 4);
      waitUntil(new Condition() {
         public boolean holds() {
            return MIDletBridge.getCurrentMIDlet() != midlet;
         }
      });
   }

   @Test
   public void chooseDictionaryOpensSearchBoxAndBackReturns() throws Exception {
      TextBox box = (TextBox) pick(menu, 1);
      assertEquals("Search Word", box.getTitle());
      assertEquals(menu, press(box, "Back"));
   }

   @Test
   public void searchAlertsOnEmptyTextAndListsClosestWords() throws Exception {
      TextBox box = (TextBox) pick(menu, 1);
      Alert alert = (Alert) press(box, "Search");
      assertEquals("You must enter a text", alert.getString());
      // The alert leaves on its own; this waits until the alert is gone and exactly the search box
      // is current again.
      waitFor(alert, box);
      press(box, "Back");
      // fr was picked before, so this pick must open en
      box = (TextBox) pick(menu, 0);
      // Mixed case on purpose: the title below shows "moo", so the query reaches the result
      // lowercased.
      box.setString("Moo");
      List result = (List) press(box, "Search");
      assertEquals("Result : moo", result.getTitle());
      assertEquals("[milk, moon, night]", strings(result));
   }

   @Test
   public void translationOfHighlightedAndSelectedWords() throws Exception {
      TextBox box = (TextBox) pick(menu, 0);
      box.setString("moo");
      List result = (List) press(box, "Search");
      // Index 2 is "night". View translates the highlighted entry, while the later picks use the
      // list's select command.
      result.setSelectedIndex(2, true);
      Form translation = (Form) press(result, "View");
      assertEquals("nuit", text(translation));
      assertEquals(result, press(translation, "Back"));
      assertEquals("lune", text((Form) pick(result, 1)));
      press(current(), "Back");
      assertEquals("lait", text((Form) pick(result, 0)));
      press(current(), "Back");
      assertEquals(box, press(result, "Back"));
   }

   @Test
   public void searchChoosesBlockAndClosestWords() throws Exception {
      TextBox box = (TextBox) pick(menu, 0);
      String[][] cases = {
         // before the first index word, and before its block's first word: capped at four
         {"a", "[apple, bird, cat, dog]"},
         // equal to a block's first word
         {"fish", "[fish, house, milk, moon]"},
         // between two blocks' first words, past the block's last word: that word alone
         {"eggs", "[egg]"},
         // exact match inside a block, the block running out before four
         {"moon", "[moon, night]"},
         // after the last index word
         {"zebra", "[water]"},
         {"SEA", "[sea, sun, tree, water]"}};
      for (int i = 0; i < cases.length; i++) {
         box.setString(cases[i][0]);
         List result = (List) press(box, "Search");
         // The input word is the assertion message, so a failure names its case.
         assertEquals(cases[i][0], cases[i][1], strings(result));
         // Back returns to the same search box, which the next case reuses.
         press(result, "Back");
      }
   }

   private interface Condition {
      boolean holds();
   }

   private static void waitUntil(Condition condition) throws InterruptedException {
      // Up to 500 polls of 10 ms, about five seconds. The final assert checks again, so a
      // condition that becomes true on the last sleep still passes.
      for (int i = 0; i < 500 && !condition.holds(); i++) {
         Thread.sleep(10);
      }
      assertTrue("timed out", condition.holds());
   }

   private static Displayable current() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
   }

   private static Displayable waitFor(final Displayable before, final Displayable expected)
       throws InterruptedException {
      waitUntil(new Condition() {
         public boolean holds() {
            // A null expected means any screen other than before. Otherwise the screen must be
            // exactly expected.
            return current() != before && (expected == null || current() == expected);
         }
      });
      return current();
   }

   private static Displayable act(Command command, Displayable screen) throws Exception {
      MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, screen);
      // Waiting for the screen to change means a command that leaves the same screen current fails
      // as a timeout.
      return waitFor(screen, null);
   }

   /** Picks item i the way the phone's select key does. */
   private static Displayable pick(List list, int i) throws Exception {
      list.setSelectedIndex(i, true);
      return act(List.SELECT_COMMAND, list);
   }

   /** Presses the screen's own command with this label. */
   private static Displayable press(Displayable screen, String label) throws Exception {
      // getCommands is not public on Displayable, so it is reached by reflection. The screen's
      // commands come back as a Vector.
      Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
      getCommands.setAccessible(true);
      java.util.Vector commands = (java.util.Vector) getCommands.invoke(screen);
      for (int i = 0; i < commands.size(); i++) {
         Command command = (Command) commands.elementAt(i);
         // The first command whose label matches wins. Labels are compared exactly, so "back"
         // would not match "Back".
         if (command.getLabel().equals(label)) {
            return act(command, screen);
         }
      }
      throw new AssertionError("no command " + label);
   }

   private static String strings(List list) {
      StringBuffer buffer = new StringBuffer("[");
      for (int i = 0; i < list.size(); i++) {
         // Builds a form like "[milk, moon, night]", the shape that every expected string in the
         // tests uses.
         buffer.append(i == 0 ? "" : ", ").append(list.getString(i));
      }
      return buffer.append("]").toString();
   }

   private static String text(Form form) {
      // Assumes the form's first item is a StringItem. Any other item fails with a
      // ClassCastException.
      return ((StringItem) form.get(0)).getText();
   }
}
