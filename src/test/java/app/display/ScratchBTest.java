package app.display;
import org.junit.Test;
import unnamed.MidpTestSupport;
public class ScratchBTest {
    @Test public void explore() throws Exception {
        String[] t = GameB.start(0);
        System.out.println("MAIN " + java.util.Arrays.toString(Engine.currentMenu.values));
        GameB.select(t[12]);
        System.out.println("state " + Engine.gameState + " p " + GameB.puzzle().state + " word " + new String(PuzzleCanvas.solutionChars) + " hint " + PuzzleCanvas.hintText);
        System.out.println("MAP " + Engine.instance.mapKey(-5) + " " + Engine.instance.getGameAction(-5)+ " " + Engine.instance.mapKey(-1)+ " " + Engine.instance.mapKey(53));
        long t0 = System.currentTimeMillis();
        GameB.solve();
        System.out.println("solved in " + (System.currentTimeMillis()-t0) + " pstate " + GameB.puzzle().state + " mistakes " + PuzzleCanvas.mistakes + " typed " + PuzzleCanvas.typedText);
        MidpTestSupport.key(-6);
        System.out.println("pstate " + GameB.puzzle().state);
        MidpTestSupport.key(-6);
        Thread.sleep(300);
        System.out.println("menu " + Engine.currentMenu.name + " " + Engine.gameState);
    }
}
