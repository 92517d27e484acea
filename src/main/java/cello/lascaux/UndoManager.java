package cello.lascaux;

import cello.lui.lButton;
import cello.lui.lList;
import cello.lui.lListItem;
import cello.lui.tools.LanguageHandler;
import cello.lui.tools.ProgressHandler;

import java.awt.Component;
import java.awt.Rectangle;

public class UndoManager
{
 UndoState[] states;
 lButton undo_button, redo_button;
 boolean is_start = true;

 int undo_count = 0; // amount of undo-events in memory
 int undo_size = 10; //initial default size of array
 int undo_position = 0; //0 means: nothing more to undo

 long memory_usage = 0;
 long max_memory;
 lList undoList;
 LanguageHandler lang;

 AnimationManager animan;

 public Component main; // for popup menus (progress-bar)

 public UndoManager(LanguageHandler lang,AnimationManager animan,Component main,lList undoList)
 {
  this(lang,animan,main,undoList,4194304); //4MB max
 }

 //lang, main (=any component, for PopupDialog), undoList=regular list for adding
 //descriptions of actions to undo, max_memory = max. memory usage for undo-states
 public UndoManager(LanguageHandler lang,AnimationManager animan,Component main,lList undoList,long max_memory)
 {
  reset(lang,main,undoList,max_memory);
  is_start = true;
  this.animan = animan; //may be null!
  undoList.addItem(lang.get("undo.start")); //add 'undo-all'
  states = new UndoState[undo_size];
 }

 //reset=reinitialize the undo-manager to start a new file
 public void reset(LanguageHandler lang, Component main, lList undoList, long max_memory)
 {
  this.max_memory = max_memory;
  this.undoList = undoList;
  this.lang = lang;
  this.main = main;
  // Row 0 is the 'undo all' entry, so undo_position is also the matching list row.
  undoList.setCursor(undo_position);
 }

 public void setButtons(lButton undo_button, lButton redo_button)
 {
  this.undo_button = undo_button;
  this.redo_button = redo_button;
  undo_button.setEnabled(undo_position != 0 &&
                         states[undo_position-1] != null &&
                         states[undo_position-1].can_undo);
  redo_button.setEnabled(undo_position != undo_count &&
                         states[undo_position] != null &&
                         states[undo_position].can_redo);
 }

 //undoTo: moves undo-position to position num (0 means: 1st undo event will be undone)
 //OUT: rectangle depicting area to be redrawn
 public Rectangle undoTo(int num)
 {
  Rectangle r = null, r2;
  int i;
  int amount = 0; //anzahl der aktionen

  if (num<0 || num==undo_position)
	  return null;

  ProgressHandler p = null;

  if (num < undo_position) //less than idx --> UNDO
  {
   amount = undo_position - num;

   // Only batches of 3 or more steps show a progress dialog.
   if (amount>=3)
    p = new ProgressHandler(lang, main, lang.get("general.wait"), lang.get("undo.progress"),
                                "", 0, amount, false, false);

   // Runs at most amount steps and stops early at position 0; a step that cannot be undone leaves
   // the position unchanged but still counts.
   for (i=0 ;  num<=undo_position && undo_position != 0 ; i++)
   {
    if (p != null) {p.setNote((i+1)+"/"+amount);p.increment();}
    r2 = undoState();
    // Joins the changed areas into one rectangle; steps that return null are skipped.
    if (r == null) {r = r2;} else {if (r2!=null) r = r.union(r2);}
    if (i+1>=amount) break;
   }
  }
  else                      //REDO
  {
   amount = num - undo_position;

   if (amount>=3)
    p = new ProgressHandler(lang, main, lang.get("general.wait"), lang.get("undo.reprogress"),
                                "", 0, amount, false, false);

   for (i=0; num>undo_position; i++)
   {
    if (p != null) {p.setNote((i+1)+"/"+amount);p.increment();}
    r2 = redoState();
    if (r == null) {r = r2;} else {if (r2!=null) r = r.union(r2);}
    if (i+1>=amount) break;
   }
  }
  if (p!=null) p.close();
  return r; //TODO: append a flag whether redraw is really necessary
 }

 public void addState(UndoState state)
 {
  int i;
  System.out.println("undo.addState : "+undo_position);
  //erst alle redos loeschen
  if (undo_position < undo_count) //wurden schon undos durchgefuehrt ?
  {
   // Discard every redo state after the current position, because a new action ends the redo
   // branch.
   for (i=undo_position ; i < undo_size ; i++) // loesche alle redos
   {
    if (states[i] != null)
    {
     memory_usage -= states[i].getSize();
     states[i] = null;
     // List row i+1 shows state i, so the same row, just past the current position, is removed
     // each time.
     if (i<undo_count) undoList.removeItem(undo_position+1);
    }
   }
   undo_count = undo_position; //undos deleted !
  }

  // The count is raised before the check, so the array grows by half once it would be full; e.g.
  // size 10 and count 10 grow to 15.
  if (undo_size <= ++undo_count) //ja, platz schaffen
  {
   resizeArray(undo_count + (undo_count>>1));
  }
  
  undoList.addItem(state.name);
  states[undo_position++] = state;
  if (state.can_undo) { undo_button.setEnabled(true); }
  redo_button.setEnabled(false);
  memory_usage += state.getSize();

  //memory management
  long overuse = memory_usage - max_memory ;
  if (overuse > 0) //TODO: cancel !
  {
   int deleted_size = 0;
   // Trim an extra quarter of max_memory so the next few states fit without trimming again; e.g.
   // max 4194304 and usage 4300000 give overuse 105696 + 1048576 = 1154272 bytes.
   overuse += (max_memory>>2); //auf jeden fall 25% mehr löschen
   i=0;
   ((lListItem)undoList.getComponent(0)).setText(lang.get("undo.last_undo"));
   is_start = false;

   // Drops the oldest states first and removes their list rows, which always follow the fixed
   // entry at row 0.
   do
   {
    if (i >= undo_count)
    {
     undoList.getParent().getParent().validate();
     undoList.setCursor(undo_position);
     return;
    }
    deleted_size += states[i++].getSize();
    undoList.removeItem(1); //(delete 1st list-entry after 'undo all' entry)
   } while (deleted_size <= overuse);
   // Shift the surviving states to the front so index 0 is again the oldest.
   System.arraycopy(states,i,states,0,undo_count-i); //shift states
   System.out.println("memory_usage > max_memory (overuse="+overuse+"): deleting "+
                       deleted_size+" bytes of data ("+i+" undo states)");
   memory_usage -= deleted_size; //(remove overuse-data)
   garbage_collect_at -= deleted_size;
   for (int zz=undo_count-i; zz<undo_count;zz++) states[zz] = null;
   undo_position -= i;
   undo_count -= i;

   // Counts down the bytes trimmed; System.gc() runs only after more than 10*1024 bytes have been
   // freed since the last call.
   if (garbage_collect_at < 0)
   {
    System.gc();
    garbage_collect_at = 10*1024;
   }
  }
  undoList.getParent().getParent().validate();
  undoList.setCursor(undo_position); //select just added undo-position
 }
 int garbage_collect_at = 10*1024;

 //update undolist: select undo-position and scroll to it
 public void updateList()
 {
  if (undoList != null) undoList.selectSingleItem(undo_position);
 }

 public Rectangle undoState()
 {
  if (undo_position <= 0) return null;
  UndoState state = states[undo_position-1];
  if (! state.can_undo) return null;
  undo_position--;

  // The animation position never goes below 0.
  if (animan != null) {animan.ani_position--; if (animan.ani_position<0) animan.ani_position=0;}

  if (undo_position ==0 || states[undo_position-1] == null || !states[undo_position-1].can_undo)
   undo_button.setEnabled(false);

  redo_button.setEnabled(true);
  undoList.setCursor(undo_position);
  ///TODO: update scrollbar /setselected

  //update memory statistics
  memory_usage -= state.getSize();
  Rectangle r = state.undo();
  memory_usage += state.getSize();

  return r; //r = flag for showing region
 }

 public Rectangle redoState()
 {
  if (undo_position == undo_count ) return null;
  UndoState state = states[undo_position];
  if (! state.can_redo) return null;
  undo_position++;

  if (animan != null) {animan.ani_position++;}

  if (undo_position == undo_count || states[undo_position] == null || !states[undo_position].can_redo)
   redo_button.setEnabled(false);

  undo_button.setEnabled(true);
  undoList.setCursor(undo_position);

  //update memory statistics
  memory_usage -= state.getSize();
  Rectangle r = state.redo();
  memory_usage += state.getSize();
  return r; //flag
 }

 private void resizeArray(int new_size)
 {
  UndoState[] newArray = new UndoState[new_size];    //allocate new array
  System.arraycopy(states, 0, newArray, 0, Math.min(new_size,states.length));       //copy data in
  states = newArray;
  undo_size = new_size;
 }

}
