/*
 * Keeps room entries both in a map keyed by room id, for lookup, and in a VBox whose child order
 * is the display order. Adding, removing and clearing update both together. Sorting rebuilds the
 * VBox from the map, and the lock puts a throbber over a dimmed list.
 */
package open.batoru.ui.rooms;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.ui.Throbber;
import open.batoru.ui.UIConst;
import open.batoru.ui.UtilDispose;

public class RoomList extends StackPane
{
    private final VBox content = new VBox();
    private final Throbber throbber = new Throbber();
    private final Map<Integer, RoomListEntry> entries = new HashMap<>();
    private boolean isLocked;

    public RoomList()
    {
        throbber.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT_OVERLAY);

        // Negative spacing makes neighbouring entries overlap by one pixel.
        content.setSpacing(-1.0);
        getChildren().add(content);
    }
    
    public void addEntry(RoomListEntry entry)
    {
        addEntry(entry, true);
    }
    
    public void addEntry(RoomListEntry entry, boolean shouldPrioritizePlayer)
    {
        if(entry == null)
            return;
        
        entries.put(entry.getRoom().getRoomId(), entry);
        // With prioritizing on, rooms hosted by the local player go to index 0 and all others are
        // appended; with it off, every new entry goes to index 0. Example: with the list [A, B],
        // adding a room C hosted by the player gives [C, A, B], while a room D hosted by someone
        // else gives [A, B, D].
        content.getChildren().add(shouldPrioritizePlayer
                && !entry.getRoom().getPlayerData(Game.GamePlayerRole.HOST).getPlayerName().equals(Player.getUsername()) ? content.getChildren().size() : 0, entry);
    }
    
    public void removeEntry(int roomId)
    {
        RoomListEntry entry = entries.get(roomId);
        
        content.getChildren().remove(entry);
        entries.remove(roomId);
    }

    public RoomListEntry getEntry(int roomId)
    {
        return entries.get(roomId);
    }

    public void sortEntries(Comparator<RoomListEntry> comparator)
    {
        // Sorting only reorders entries that are already present, so the replacement of the child
        // list runs inside UtilDispose.PERM.suppressDispose.
        List<RoomListEntry> sortedEntries = entries.values().stream().sorted(comparator).toList();

        UtilDispose.PERM.suppressDispose(() -> content.getChildren().setAll(sortedEntries));
    }
    
    public int getTotalEntries()
    {
        return entries.size();
    }

    public void clearAllEntries()
    {
        entries.clear();
        content.getChildren().clear();
    }
    
    public boolean containsEntry(int roomId)
    {
        return entries.containsKey(roomId);
    }

    public void setLock(boolean set)
    {
        // Both branches test whether the throbber is shown, so repeated calls with the same value
        // change nothing but the flag.
        if(set && !getChildren().contains(throbber))
        {
            getChildren().add(throbber);
            throbber.playAnimation();
            content.setOpacity(0.75);
        }
        else if(!set && getChildren().contains(throbber))
        {
            getChildren().remove(throbber);
            throbber.stopAnimation();
            content.setOpacity(1);
        }

        isLocked = set;
    }

    public boolean isLocked()
    {
        return isLocked;
    }

    public final VBox getContent()
    {
        return content;
    }
}
