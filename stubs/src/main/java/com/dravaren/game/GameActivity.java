// Stand-in for the game's own activity, which the game engine provides; the engine is not rebuilt
// here. LauncherActivity hands over to it through the SPARK_GAME_ACTIVITY meta-data.
package com.dravaren.game;

import android.app.Activity;

public class GameActivity extends Activity
{
}
