package game;

/*
 *   display special effect
 */
public class Spark {
    byte region;
    /** slot index in GameData.bombs */
    short index,
    /** spark position */
	            x,y,
    /** animation phase  */
			phase;
    /** display life, 65535 : endless  */
    int lifeLeft;
    /** the bomb's unit, 255 : inactive  */
    short unit;
    boolean showTimer;
	    
    public void update() {
        if( unit == 255 ) {
            return;
        }
        int vX = x - GameCanvas.viewX - 5;
        int vY = y - GameCanvas.viewY - 4;
        GameCanvas.drawSprite(12, phase >> 1 & 1, vX, vY, 16, 12, true);
        // lifeLeft 65535 never counts down. Otherwise the count pauses on frames where this
        // bomb is GameData.defusingBomb and phase bit 2 is set.
        if( lifeLeft != 65535 && ( GameData.defusingBomb != index || (phase >> 2 & 1) == 0 ) ) {
            if( GameData.defusingBomb == index && (phase >> 2 & 1) != 0 ) {
                showTimer = false;
            } else {
                showTimer = true;
            }
            // Expiry repeats on every call, since lifeLeft stays at 0.
            if( lifeLeft == 0 ) {
                GameData.gameOver = true;
                GameData.endingType = 0;
            } else {
                lifeLeft--;
            }
        }
        phase++;
    }
	
}
