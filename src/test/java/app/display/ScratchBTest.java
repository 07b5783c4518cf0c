package app.display;
import static org.junit.Assert.*;
import org.junit.Test;
public class ScratchBTest {
    @Test public void fullRun() throws Exception {
        String[] t = GameB.start(4);
        GameB.newRun(t[14], 1);
        for (int round = 1; round <= 20; round++) {
            PuzzleCanvas p = GameB.playRound();
            System.out.println("ROUND " + round + " level " + PuzzleCanvas.level + " score " + PuzzleCanvas.scores[1] + " word " + new String(PuzzleCanvas.solutionChars) + " screen " + GameB.get(p, "screen"));
            GameB.endTally();
            if (round % 3 == 0) {
                if (Engine.gameState == 60 && Engine.currentMenu.name == t[66]) GameB.key(-6);
                if (Engine.gameState == 60) GameB.key(-6);
                assertTrue(GameB.until(() -> Engine.gameState == 120 && p.state == 9));
                System.out.println("BONUS " + p.puzzleType);
                GameB.key(-5);
                PuzzleCanvas.timeLeft = 0;
                assertTrue(GameB.until(() -> Engine.gameState == 60));
                System.out.println("after bonus " + Engine.currentMenu.name);
                GameB.key(-6);
            }
        }
        System.out.println("END " + Engine.currentMenu.name);
    }
}
