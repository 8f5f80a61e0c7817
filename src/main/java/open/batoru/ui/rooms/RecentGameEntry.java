/*
 * Shows one finished game with its id and a win or loss gradient, and lets the user watch or save
 * its replay. The constructor reads a fixed layout of string fields, keeps one as the checksum,
 * and copies the turn count, LRIG images, life cloth counts and key images into the room it was
 * given. Clicking the row downloads the replay by checksum and starts playback; the save button
 * downloads it to a file the user picks. A static flag lets only one download run at a time across
 * all entries.
 */
package open.batoru.ui.rooms;

import java.io.File;

import javafx.concurrent.WorkerStateEvent;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import open.batoru.core.Game;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.networking.service.GameDataDownloadService;
import open.batoru.parsers.LanguageParser;
import open.batoru.replays.ReplayDataParser;
import open.batoru.replays.ReplayStartProcedure;
import open.batoru.replays.UtilReplays;

public class RecentGameEntry extends LiveGameEntry
{
    /**
     * Set just before a download starts and cleared by its completion callback or by
     * WORKER_STATE_FAILED, so the row click and the save button of every entry ignore input while
     * any download runs.
     */
    private static boolean isDownloadingReplayData;
    private final Button buttonSave;

    public RecentGameEntry(String[] data, Room room)
    {
        super(room);

        // The array must hold at least 19 fields: a shorter one throws
        // ArrayIndexOutOfBoundsException, and a non-numeric id, turn count or life cloth field
        // throws NumberFormatException. data[8] counts as a win only for the text true, in any
        // case.
        String checksum = data[0];
        int gameId = Integer.parseInt(data[5]);
        boolean isWin = Boolean.parseBoolean(data[8]);

        HBox content = new HBox();
        content.setSpacing(5);
        Text textGameId = new Text("#" + gameId);
        content.getChildren().add(textGameId);
        StackPane.setAlignment(content, Pos.TOP_LEFT);

        // Both go in at index 0, so the gradient ends up first and is drawn beneath the game id
        // box.
        getContent().getChildren().addFirst(content);
        getContent().getChildren().addFirst(UtilReplays.createReplayEntryGradientBackground(isWin));

        room.getTurnCountProperty().set(Integer.parseInt(data[7]));
        room.getPlayerData(Game.GamePlayerRole.HOST).getLRIGCenterImageProperty().set(data[9]);
        room.getPlayerData(Game.GamePlayerRole.HOST).getLRIGAssistLeftImageProperty().set(data[10]);
        room.getPlayerData(Game.GamePlayerRole.HOST).getLRIGAssistRightImageProperty().set(data[11]);
        room.getPlayerData(Game.GamePlayerRole.GUEST).getLRIGCenterImageProperty().set(data[12]);
        room.getPlayerData(Game.GamePlayerRole.GUEST).getLRIGAssistLeftImageProperty().set(data[13]);
        room.getPlayerData(Game.GamePlayerRole.GUEST).getLRIGAssistRightImageProperty().set(data[14]);
        room.getPlayerData(Game.GamePlayerRole.HOST).getLifeClothCountProperty().set(Integer.parseInt(data[15]));
        room.getPlayerData(Game.GamePlayerRole.GUEST).getLifeClothCountProperty().set(Integer.parseInt(data[16]));
        room.getPlayerData(Game.GamePlayerRole.HOST).getKeysImagesProperty().set(data[17]);
        room.getPlayerData(Game.GamePlayerRole.GUEST).getKeysImagesProperty().set(data[18]);

        setOnMouseClicked(event -> {
            if(isDownloadingReplayData || !UtilReplays.canWatchGames())
                return;

            isDownloadingReplayData = true;

            GameDataDownloadService service = new GameDataDownloadService(checksum, (pathTemp) -> {
                isDownloadingReplayData = false;

                // Checked again because watching may have become unavailable during the download.
                if(!UtilReplays.canWatchGames())
                    return;

                ReplayDataParser parser = new ReplayDataParser(pathTemp);
                parser.parse();

                ReplayStartProcedure.play(parser);
                Game.getCurrentGame().setSourceReplayChecksum(checksum);
            });

            service.addEventHandler(WorkerStateEvent.WORKER_STATE_FAILED, e -> isDownloadingReplayData = false);
            service.start();
        });

        buttonSave = new Button(LanguageParser.getString("UI_GAME_MESSAGE_END_BUTTON_REPLAY_DOWNLOAD"));
        buttonSave.setFont(Font.font(10));
        buttonSave.setOnAction(event -> {
            if(isDownloadingReplayData)
                return;

            // The dialog runs before the flag is set, so cancelling it (a null file) starts no
            // download and blocks nothing.
            File newFile = UtilReplays.showSaveReplayDialog(gameId);

            if(newFile == null)
                return;

            isDownloadingReplayData = true;

            GameDataDownloadService service = new GameDataDownloadService(checksum, (pathTemp) -> {
                isDownloadingReplayData = false;
                UtilReplays.saveReplay(pathTemp, newFile);
            });

            service.addEventHandler(WorkerStateEvent.WORKER_STATE_FAILED, e -> isDownloadingReplayData = false);
            service.start();
        });

        // Bound to hover, the save button shows only while the pointer is over the row; dispose
        // unbinds it.
        buttonSave.visibleProperty().bind(hoverProperty());

        StackPane.setAlignment(buttonSave, Pos.BOTTOM_RIGHT);
        StackPane.setMargin(buttonSave, new Insets(0, 5, 0, 0));
        getContent().getChildren().add(buttonSave);

        // The highlight is added only when games can be watched, but it is always removed on exit.
        setOnMouseEntered(event -> {
            if(UtilReplays.canWatchGames())
                pseudoClassStateChanged(PseudoClass.getPseudoClass("highlight"), true);
        });
        
        setOnMouseExited(event -> pseudoClassStateChanged(PseudoClass.getPseudoClass("highlight"), false));
    }

    @Override
    public void dispose()
    {
        super.dispose();

        buttonSave.setOnAction(null);
        buttonSave.visibleProperty().unbind();
    }

    // Builds a placeholder room holding the player information of a recent game
    public static Room prepareFakeRoom(String[] data)
    {
        // data[6] is the play format id, data[2] goes to the constructor's last argument and
        // data[3] becomes the guest name; the turn count and both players' images, life cloth and
        // keys are set afterwards by the RecentGameEntry constructor.
        Room room = new Room(0, 0, CardConst.PlayFormat.getPlayFormatById(Integer.parseInt(data[6])), Room.StartingPlayer.RANDOM, data[2]);
        room.getPlayerData(Game.GamePlayerRole.GUEST).setPlayerName(data[3]);
        return room;
    }
}
