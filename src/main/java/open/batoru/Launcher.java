package open.batoru;

import javafx.application.Application;

/**
 * Starts the client from the class path, where the JavaFX application class can't be the main
 * class itself.
 */
public class Launcher
{
    public static void main(String[] args)
    {
        Application.launch(Main.class, args);
    }
}
