/*
 * Stores a music on/off flag in a preferences DataStore and builds the Compose UI, switching
 * between a menu and a game screen on the view model's app state. The menu flips the stored flag,
 * and a collector in the activity mirrors that flag into the SoundManager's mute state. The game
 * screen fits a square board into the space left by the buttons, splits it into rowCount ×
 * rowCount cells and lays them out with MyGrid. Each cell is a draggable GameCard whose drag
 * offset and target cell are held in state owned by the board, and drag results go to the view
 * model. When gameState.win is set, cards fade to opaque with no border, and a tap on the board
 * calls the restart action.
 */
package ru.dorreren.gradientpuzzle

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateOffsetAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.lifecycleScope
import billing.Store
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.dorreren.gradientpuzzle.ui.theme.MyButtonColor
import ru.dorreren.gradientpuzzle.ui.theme.buttonContentColor
import kotlin.math.roundToInt

/**
 * Preferences DataStore named "settings", created by the delegate and reached through any Context;
 * here it holds only the music flag.
 */
val Context.dataStore by preferencesDataStore(name = "settings")
/**
 * Read with a true default both in onCreate and in the toggle, so an absent key and a stored true
 * behave the same.
 */
val MUSIC_ENABLED_FLAG = booleanPreferencesKey("MUSIC_ENABLED_FLAG")

/**
 * Owns the SoundManager for the activity's lifetime and picks the screen to show from
 * viewModel.appState.
 */
class MainActivity : ComponentActivity() {

    private val viewModel: GameViewModel by viewModels()
    // Assigned first in onCreate, before the collector and the content that use it, and released
    // in onDestroy.
    internal lateinit var soundManager: SoundManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        soundManager = SoundManager(this)
        // Absent means sound on.
        val musicEnabled = dataStore.data.map { it[MUSIC_ENABLED_FLAG] ?: true }
        // While lifecycleScope is alive, each emitted flag sets the mute state: a stored true (or
        // absent key) unmutes, false mutes.
        lifecycleScope.launch { musicEnabled.collect { soundManager.isMute = !it } }
        setContent {
            val appState = viewModel.appState.collectAsState()
            // A new appState value recomposes this branch and swaps the whole screen.
            when (appState.value) {
                AppState.Menu -> MenuScreen(
                    musicState = musicEnabled.collectAsState(initial = true),
                    onPlayClick = viewModel::onPlayClick,
                    onSoundClick = {
                        lifecycleScope.launch {
                            // The read and the write happen inside one edit, so the flip applies
                            // to the value currently stored; an absent key counts as true and
                            // becomes false.
                            dataStore.edit { it[MUSIC_ENABLED_FLAG] = !(it[MUSIC_ENABLED_FLAG] ?: true) }
                        }
                    },
                    onLicenseClick = GameBoardNoOp
                )
                // The purchase result is written straight into hasNoAds, which Game collects to
                // decide whether the no-ads button is shown.
                AppState.Game -> Game(
                    soundManager = soundManager,
                    viewModel = viewModel,
                    onRestartClick = viewModel::restart,
                    onPayNoAdsClick = { Store.buy("no_ads") { viewModel.hasNoAds.value = it } }
                )
            }
        }
    }

    // The sound manager is released before the superclass teardown runs.
    override fun onDestroy() {
        soundManager.release()
        super.onDestroy()
    }
}

@Composable
@Preview
fun Prev() {
}

@Composable
fun MyButtonSmall(
    modifier: Modifier,
    text: String,
    onClick: () -> Unit
) {
    MyButton(
        modifier = modifier,
        text = text,
        isBig = false,
        onClick = onClick
    )
}

@Composable
fun MyButtonBig(
    modifier: Modifier,
    text: String,
    onClick: () -> Unit
) {
    MyButton(
        modifier = modifier,
        text = text,
        isBig = true,
        onClick = onClick
    )
}

/**
 * Shared body of both buttons: isBig picks each size pair through takeIf, e.g. border 14dp vs 6dp,
 * text 65sp vs 22sp, padding 65/45dp vs 30/15dp. Wrapping is off and the text is held to one line,
 * so with wrapContentSize the button widens to fit the label.
 */
@Composable
fun MyButton(
    modifier: Modifier,
    text: String,
    isBig: Boolean,
    onClick: () -> Unit
) {
    OutlinedButton(
        onClick = { onClick() },
        modifier = modifier.wrapContentSize(),
        shape = RoundedCornerShape(17.dp),
        border = BorderStroke(14.dp.takeIf { isBig } ?: 6.dp, buttonContentColor),
        colors = MyButtonColor(),
    ) {
        Text(
            text = text,
            modifier = Modifier
                .padding(horizontal = 65.dp.takeIf { isBig } ?: 30.dp,
                    vertical = 45.dp.takeIf { isBig } ?: 15.dp ),
            color = buttonContentColor,
            fontSize = 65.sp.takeIf { isBig } ?: 22.sp,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * The Play button is centred over the background, and the sound icon sits in the bottom-end
 * corner.
 */
@Composable
fun MenuScreen(
    musicState: State<Boolean>,
    onPlayClick: () -> Unit,
    onSoundClick: () -> Unit,
    onLicenseClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
    ) {
        Background()
        Title()
        MyButtonBig(
            modifier = Modifier.align(Alignment.Center),
            text = "Play",
            onClick = { onPlayClick() }
        )
        // The icon resource follows musicState; a tap only writes the store, and the icon changes
        // once the DataStore flow emits the new value back through musicState.
        Image(
            painter = painterResource(id = if (musicState.value) R.drawable.sound_off else R.drawable.sound_on),
            contentDescription = "sound",
            modifier = Modifier
                .size(125.dp)
                .align(Alignment.BottomEnd)
                .padding(45.dp)
                .clickable { onSoundClick() }
        )
    }
}

@Composable
fun Background() {
    // Crop fills the whole box, cutting off any part of the image that does not match the screen's
    // aspect ratio.
    Image(
        painter = painterResource(id = R.drawable.background),
        contentDescription = "background",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )
}

@Composable
fun Title() {
    // Fit keeps the whole title visible within the padded screen width.
    Image(
        painter = painterResource(id = R.drawable.title),
        contentDescription = "title",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 30.dp, vertical = 45.dp),
        contentScale = ContentScale.Fit
    )
}

@Composable
fun Game(
    soundManager: SoundManager,
    viewModel: GameViewModel,
    onRestartClick: () -> Unit,
    onPayNoAdsClick: () -> Unit
) {
    val hasNoAds = viewModel.hasNoAds.collectAsState()
    // The board is centred with 130dp of bottom padding so it clears the button column anchored at
    // the bottom.
    Box(
        modifier = Modifier
            .fillMaxSize()
    ) {
        Background()
        val gameState = viewModel.gameState.collectAsState()
        val modifier = Modifier
            .align(Alignment.Center)
            .padding(bottom = 130.dp)
        GameBoard(
            modifier = modifier,
            soundManager = soundManager,
            viewModel = viewModel,
            gameState = gameState.value,
            onRestartClick = onRestartClick
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
        ) {
            // The label reads next or skip depending on gameState.win, but both labels run
            // onRestartClick.
            MyButtonSmall(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 25.dp),
                text = stringResource(id = if (gameState.value.win) R.string.next else R.string.skip),
                onClick = onRestartClick
            )
            // The button is shown only while hasNoAds is exactly false, so it disappears on
            // recomposition once a purchase sets the value.
            if (hasNoAds.value == false) {
                MyButtonSmall(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(bottom = 25.dp),
                    text = stringResource(id = R.string.no_ads),
                    onClick = onPayNoAdsClick
                )
            }
        }
    }
}

@Composable
fun GameBoard(
    modifier: Modifier,
    soundManager: SoundManager,
    viewModel: GameViewModel,
    gameState: GameState,
    onRestartClick: () -> Unit
) {
    // The board side is the smaller of the width and height available after 10dp of horizontal
    // padding, which keeps it square.
    BoxWithConstraints(
        modifier = modifier
            .padding(horizontal = 10.dp),
    ) {
        val size = minOf(maxWidth, maxHeight)
        with(LocalDensity.current) {
            // The side is passed in pixels, and initBoard is called on every recomposition of this
            // scope, not just once.
            viewModel.initBoard(size.toPx())
        }
        GameBoard(
            size = size,
            gameState = gameState,
            onDragEnd = viewModel.gameBoardDragEnd(soundManager),
            onClick = onRestartClick
        )
    }
}

/**
 * Draws the cells and wires each card's drag callbacks to shared state and to onDragEnd.
 */
@Composable
fun GameBoard(
    modifier: Modifier = Modifier,
    size: Dp,
    gameState: GameState,
    onDragEnd: (Point, Point?) -> Unit,
    onClick: () -> Unit
) {
    // A 300dp board with rowCount 5 gives 60dp cells; sizeCellPX is the same length in pixels,
    // used to turn drag offsets into cell steps.
    val sizeCell = size / gameState.rowCount
    val sizeCellPX = with(LocalDensity.current) {
        sizeCell.toPx()
    }
    // Target cell of the current drag, or null, shared by every card's drag handlers: the card's
    // accumulated offset divided by the cell size and rounded (GameBoardDragTracking).
    val overlappedCell = remember { mutableStateOf<Point?>(null) }
    val win = gameState.win
    // The click is enabled only on a solved board, so a tap there calls onClick (restart);
    // unsolved boards ignore taps.
    MyGrid(
        modifier = modifier.size(size).clickable(
            enabled = win,
            onClick = { if (win) onClick() }
        ),
        rowCount = gameState.rowCount
    ) {
        // Children are emitted row by row, the order in which MyGridPlacement places them.
        gameState.cells.forEachIndexed { rowIndex, row ->
            row.forEachIndexed { columnIndex, cell ->
                val offset = remember { mutableStateOf(Offset.Zero) }
                // offset is remembered per grid position and holds the card's drag displacement in
                // pixels. Alpha is 1 on a solved board, 0.5 for the card at the current drag
                // target (Point.x compared with the row, y with the column) and 0.9 otherwise. The
                // border drops to 0dp on a win.
                GameCard(
                    modifier = Modifier.requiredSize(sizeCell),
                    bitmap = cell.bitmap,
                    tag = cell.tag,
                    offset = offset.value,
                    alpha = if (win) 1f else if (overlappedCell.value?.takeIf { it.x == rowIndex && it.y == columnIndex } != null) .5f else .9f,
                    border = 0.dp.takeIf { win } ?: 0.5.dp,
                    showAnswer = false,
                    onDragStart = GameBoardNoOp,
                    onDragEnd = GameBoardDragRelease(onDragEnd, rowIndex, columnIndex, overlappedCell, offset),
                    onDrag = GameBoardDragTracking(sizeCellPX, rowIndex, columnIndex, offset, overlappedCell)
                )
            }
        }
    }
}

/**
 * Draggable tile whose alpha, border and corners animate toward the values given by the board.
 */
@Composable
fun GameCard(
    modifier: Modifier,
    bitmap: ImageBitmap,
    tag: String,
    offset: Offset,
    alpha: Float,
    border: Dp,
    showAnswer: Boolean,
    onDragStart: () -> Unit,
    onDragEnd: (Offset) -> Unit,
    onDrag: (Offset) -> Unit,
) {
    // Both flags are handed to GameCardDragStart and GameCardDragEnd; here needBringToFront is
    // reset only when the offset animation finishes while dragged is false.
    val dragged = remember { mutableStateOf(false) }
    val needBringToFront = remember { mutableStateOf(false) }

    val animSpec = TweenSpec<Offset>(50, easing = LinearEasing)
    // A 50ms linear tween toward offset; its finished listener is the only place here that clears
    // needBringToFront, so the card keeps its raised z-order until the offset settles with no drag
    // active.
    val offsetAnimated = animateOffsetAsState(
        targetValue = offset,
        animationSpec = animSpec,
        finishedListener = {
            if (!dragged.value) {
                needBringToFront.value=false
            }
        }
    )
    // At border 0dp (solved), alpha fades over 2000ms in step with the border; otherwise a spring
    // follows the 0.5/0.9 changes while dragging.
    val alphaAnimated = animateFloatAsState(
        alpha,
        if (border == 0.dp) tween(durationMillis = 2000) else spring()
    )
    val borderAnimated = animateDpAsState(border, tween(durationMillis = 2000))
    // Fades to transparent on a win; otherwise black80 is used.
    val borderColorAnimated = animateColorAsState(
        targetValue = if (border == 0.dp) Color.Transparent else black80,
        animationSpec = tween(durationMillis = 2000)
    )
    // The card is moved by the raw offset rounded to whole pixels, and zIndex Float.MAX_VALUE
    // draws it above every sibling while needBringToFront is set. The corner radius is four times
    // the animated border, so 0.5dp gives 2dp, shrinking to 0 on a win. pointerInput is keyed on
    // Unit, so the gesture detector and the handlers built inside it are created once per card and
    // not rebuilt when parameters change.
    Card(modifier = modifier
        .offset {
            IntOffset(
                offset.x.roundToInt(),
                offset.y.roundToInt()
            )
        }
        .alpha(alphaAnimated.value)
        .zIndex(if (needBringToFront.value) Float.MAX_VALUE else 0f)
        .pointerInput(Unit) {
            detectDragGestures(
                onDragStart = GameCardDragStart(onDragStart, dragged, needBringToFront),
                onDragEnd = GameCardDragEnd(onDragEnd, offset, dragged),
                onDrag = GameCardDragMove(onDrag)
            )
        },
        shape = RoundedCornerShape(borderAnimated.value * 4f),
        elevation = 0.dp,
    ) {
        // The image reuses the card's modifier, so it gets the same requiredSize, with the
        // animated border drawn over it.
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = modifier
                .border(
                    width = borderAnimated.value,
                    color = borderColorAnimated.value,
                )
        )
        // GameBoard always passes false, so the tag text is not shown there.
        if (showAnswer)
            Text(text = tag)
    }
}

@Composable
fun MyGrid(
    modifier: Modifier = Modifier,
    rowCount: Int,
    content: @Composable () -> Unit
) {
    // Measures the children and hands their placement to MyGridPlacement with rowCount.
    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // Minimum constraints are dropped to 0 so each child keeps its own requiredSize,
                // while the maximums still apply.
                val placeables = measurables.map { measurable ->
                    measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                }

                // The grid takes the full maximum width and height, so it needs bounded
                // constraints; GameBoard supplies them through size(size).
                return layout(
                    constraints.maxWidth,
                    constraints.maxHeight,
                    placementBlock = MyGridPlacement(placeables, rowCount)
                )
            }
        }
    )
}

/**
 * Border colour for unsolved cards: black at 80% opacity.
 */
val black80 = Color.Black.copy(alpha = 0.8f)
