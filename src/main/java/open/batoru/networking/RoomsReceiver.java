package open.batoru.networking;

import java.net.DatagramSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Game;
import open.batoru.networking.connection.RoomQueryAttempt;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

/**
 * Polls the rooms server and hands its replies to the rooms tab. A "QX" reply has a first line
 * "lastUpdate|playersOnline" and then one record per line, fields split on '|'. The poll then asks
 * for changes after that lastUpdate.
 */
public class RoomsReceiver extends NetworkReceiver
{
    private final RoomQueryAttempt query;
    private volatile long lastUpdate;

    public RoomsReceiver(DatagramSocket socket) throws UnknownHostException
    {
        super(socket, 42005);
        this.query = new RoomQueryAttempt(socket, 0);
        // While a live game is watched, each poll names its room, which counts the spectator.
        this.query.setOnRequestPreSend(() -> this.query.updateData(this.lastUpdate, Game.getCurrentGame() != null
                && Game.getCurrentGame().isNeutralPerspectiveGame() ? Game.getCurrentGame().getRoom().getRoomId() : 0));
    }

    @Override
    public void start()
    {
        super.start();
        this.query.send();
    }

    @Override
    public void end()
    {
        this.query.setReceivedPacketAsSatisfying();
        super.end();
    }

    @Override
    protected void processPacket(PacketParser pp)
    {
        if (!pp.getPacketDataToken().equals("QX"))
            return;

        final String[] lines = pp.getPacketData().split("\n");
        final String[] header = lines[0].split("\\|");
        this.lastUpdate = Long.parseLong(header[0]);
        this.query.updateData(this.lastUpdate, 0);

        final List<String[]> records = new ArrayList<>();
        for (int i = 1; i < lines.length; i++)
            records.add(lines[i].split("\\|", -1));

        final int playersOnline = Integer.parseInt(header[1]);
        FX.run(() -> UI.getTabRooms().updateRooms(playersOnline, records));
    }
}
