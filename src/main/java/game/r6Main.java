/*
 * Serves as the MIDlet entry point: the constructor builds the game canvas, startApp resumes
 * display and loads saved settings, and pauseApp pauses the canvas.
 */
package game;

import javax.microedition.midlet.MIDlet;

public class r6Main extends MIDlet {
	static r6Main instance;
	static GameCanvas game;
	
    public r6Main() {
        instance = this;
        game = new GameCanvas();
    }
    
    public void startApp() {
        game.resumeDisplay();
        World.persist(false);
    }
    
    public void pauseApp() {
        game.pause();
    }
    
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
    
}
