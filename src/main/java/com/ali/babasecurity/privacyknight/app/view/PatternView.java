/*
 * Draws a 3x3 lock pattern and turns touch gestures into an ordered list of cells. On ACTION_DOWN,
 * onTouchEvent clears the previous drawing. hitCell then maps each touch sample to a cell of the
 * shared Cell.cells matrix, and addCell appends it, filling in a skipped middle cell, so that
 * pattern and patternDrawLookup stay in step. onDraw reads those two structures, plus displayMode
 * and the two stealth flags, to choose drawables and colours and to decide whether the connecting
 * path appears. Listener callbacks report the start, each cell and the final size; the owner then
 * uses getPatternString and clearPattern.
 */
package com.ali.babasecurity.privacyknight.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ali.babasecurity.privacyknight.manager.skin.SkinManager;
import com.ali.babasecurity.privacyknight.manager.skin2.SkinProvider;

import java.util.ArrayList;

/**
 * 3x3 pattern grid. A drawing starts on the first cell touched, passes through the cells the finger
 * crosses (a skipped middle cell is taken too) and ends when the finger lifts; the pattern is then
 * reported by its size and read back with getPatternString, one digit (row * 3 + column) per cell.
 */
public class PatternView extends View {

    /**
     * Number of cells in the grid. Here it is used only as the initial capacity of pattern, since
     * the loops below hard-code 3 rows and 3 columns.
     */
    public static int getMatrixSize() {
        return 9;
    }

    /** Cells of the pattern in the order they were drawn. */
    public ArrayList<Cell> pattern = new ArrayList<>(getMatrixSize());
    /** [row][column] true when the cell is part of the pattern. */
    public boolean[][] patternDrawLookup = new boolean[3][3];
    /**
     * When false, onTouchEvent returns false at once, so touches are ignored and the drawn pattern
     * is left unchanged.
     */
    public boolean inputEnabled = true;
    /**
     * A Runnable form of clearPattern for posting on this view. cancelPendingClear removes it from
     * the queue, and ACTION_DOWN does that first so a queued clear cannot wipe a drawing that has
     * just begun.
     */
    public final Runnable clearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            clearPattern();
        }
    };

    private OnPatternListener onPatternListener;
    /**
     * Only Wrong changes drawing in onDraw, so Correct and Animate look the same. clearPattern
     * resets it to Correct.
     */
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inStealthMode;
    private boolean inErrorStealthMode;
    /**
     * True from the first cell taken until the finger lifts or the gesture is cancelled. It makes
     * onDraw draw the trailing line to the finger, and it makes moveTo send onLockReset only once.
     */
    private boolean patternInProgress;
    /**
     * Last touch position and the free end of the trailing line; it is -1 until a touch is seen.
     */
    private float inProgressX = -1;
    private float inProgressY = -1;

    /**
     * These stay null until setStyle or setColors runs, and onDraw falls back to painted circles
     * while they are null.
     */
    private Drawable cellDefault;
    private Drawable cellSelected;
    private Drawable cellWrong;
    private int lineColor = 0xFFFFFFFF;
    private int lineErrorColor = 0xFFFF4444;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        setClickable(true);
    }

    public static final class Cell {
        /** The shared cell matrix; LockFragment rebuilds it when its view is created. */
        public static Cell[][] cells = new Cell[3][3];

        static {
            // Every row and column gets its own instance. hitCell and addCell hand out these
            // shared objects, so pattern holds references to them.
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    cells[row][column] = new Cell(row, column, (byte) 0);
                }
            }
        }

        public final int row;
        public final int column;
        public byte state;

        public Cell(int row, int column, byte state) {
            this.row = row;
            this.column = column;
            this.state = state;
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    /**
     * Pattern events: onLockReset when a drawing starts on a cell, onPatternStarted when a touch
     * starts outside every cell (the pattern is cleared), vibrateFeedback for each cell taken,
     * onPatternCellAdded with the cell count when the finger lifts.
     */
    public interface OnPatternListener {
        void onLockReset();

        void onPatternStarted();

        void vibrateFeedback();

        /**
         * Receives only the count; the cells themselves are read with getPatternString.
         */
        void onPatternCellAdded(int size);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.onPatternListener = listener;
    }

    /** Stealth: cells taken and the path are not shown while drawing. */
    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    /** Error stealth: a wrong pattern is not shown in the error colour. */
    public void setInErrorStealthMode(boolean inErrorStealthMode) {
        this.inErrorStealthMode = inErrorStealthMode;
        invalidate();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    /**
     * Resets both pattern structures together so they stay in step. It also returns displayMode to
     * Correct, so a Wrong display ends with the clear.
     */
    public void clearPattern() {
        pattern.clear();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                patternDrawLookup[row][column] = false;
            }
        }
        displayMode = DisplayMode.Correct;
        patternInProgress = false;
        invalidate();
    }

    public void cancelPendingClear() {
        removeCallbacks(clearPatternRunnable);
    }

    /** One digit per cell, row * 3 + column, in drawing order ("" when nothing is drawn). */
    public String getPatternString() {
        // Example: cells (0,0), (1,1) and (2,2) give 0, 4 and 8, so the result is "048".
        StringBuilder builder = new StringBuilder(pattern.size());
        for (Cell cell : pattern) {
            builder.append(cell.row * 3 + cell.column);
        }
        return builder.toString();
    }

    /**
     * Resource ids: cell drawable normal, taken and wrong, then line colour normal and wrong.
     */
    public void setStyle(int cellDefaultId, int cellSelectedId, int cellWrongId, int lineColorId, int lineErrorColorId) {
        cellDefault = getResources().getDrawable(cellDefaultId);
        cellSelected = getResources().getDrawable(cellSelectedId);
        cellWrong = getResources().getDrawable(cellWrongId);
        lineColor = getResources().getColor(lineColorId);
        lineErrorColor = getResources().getColor(lineErrorColorId);
        invalidate();
    }

    /**
     * Skin slots: cell drawable normal, taken and wrong, then line colour normal and wrong.
     */
    public void setColors(int cellDefaultSlot, int cellSelectedSlot, int cellWrongSlot, int lineColorSlot, int lineErrorColorSlot) {
        // Sets the same five values as setStyle but reads them from the current skin rather than
        // from resources; whichever of the two ran last wins.
        SkinProvider skin = SkinManager.getInstance().getSkinLoader();
        cellDefault = skin.getDrawable(cellDefaultSlot);
        cellSelected = skin.getDrawable(cellSelectedSlot);
        cellWrong = skin.getDrawable(cellWrongSlot);
        lineColor = skin.getColor(lineColorSlot);
        lineErrorColor = skin.getColor(lineErrorColorSlot);
        invalidate();
    }

    private float cellWidth() {
        // Width of one of three columns inside the padding. For example, a view 300 px wide with
        // 15 px padding on each side gives 90.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    /**
     * Centre of a column: the left padding, plus the whole columns before it, plus half a column.
     * With 90 px cells and 15 px padding, column 1 is at 15 + 90 + 45 = 150.
     */
    private float centerX(int column) {
        return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
    }

    /** The cell whose centre is within a third of a cell of (x, y), or null. */
    private Cell hitCell(float x, float y) {
        // The hit radius is a third of the smaller cell side, so 90 px cells give 30 px around
        // each centre and touches between the circles hit nothing.
        float radius = Math.min(cellWidth(), cellHeight()) / 3f;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= radius * radius) {
                    return Cell.cells[row][column];
                }
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        // Duplicate cells are ignored, so each cell appears at most once and patternDrawLookup
        // stays the exact set of pattern cells.
        if (patternDrawLookup[cell.row][cell.column]) {
            return;
        }
        if (!pattern.isEmpty()) {
            // A straight move over a middle cell takes that cell too.
            Cell last = pattern.get(pattern.size() - 1);
            int rowDiff = cell.row - last.row;
            int columnDiff = cell.column - last.column;
            // A move of exactly one row or one column is never a jump. For any other move, both
            // differences must be even for a middle cell to exist: (0,0) to (2,2) gives (1,1),
            // (0,0) to (2,0) gives (1,0), and (0,0) to (2,1) fails the first test.
            if (Math.abs(rowDiff) != 1 && Math.abs(columnDiff) != 1) {
                int middleRow = last.row + rowDiff / 2;
                int middleColumn = last.column + columnDiff / 2;
                // A middle cell that is already taken is not added again, and the jump goes
                // straight to the target.
                if ((rowDiff % 2 == 0) && (columnDiff % 2 == 0) && !patternDrawLookup[middleRow][middleColumn]) {
                    takeCell(Cell.cells[middleRow][middleColumn]);
                }
            }
        }
        takeCell(cell);
    }

    /**
     * Every cell taken, middle cells included, triggers one vibrateFeedback, so a jump over a
     * middle cell vibrates twice.
     */
    private void takeCell(Cell cell) {
        patternDrawLookup[cell.row][cell.column] = true;
        pattern.add(cell);
        if (onPatternListener != null) {
            onPatternListener.vibrateFeedback();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false refuses the whole gesture, so its later events are not delivered here.
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                cancelPendingClear();
                // Each touch starts from an empty pattern in Correct mode, so any earlier or wrong
                // drawing is discarded.
                clearPattern();
                // A touch that starts outside every cell still keeps the gesture, because true is
                // returned; moveTo can begin the drawing later when the finger reaches a cell.
                Cell cell = hitCell(event.getX(), event.getY());
                if (cell != null) {
                    patternInProgress = true;
                    if (onPatternListener != null) {
                        onPatternListener.onLockReset();
                    }
                    addCell(cell);
                } else if (onPatternListener != null) {
                    onPatternListener.onPatternStarted();
                }
                inProgressX = event.getX();
                inProgressY = event.getY();
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Batched historical samples are fed in order before the current one, so a fast
                // swipe still takes the cells it crossed between two delivered events.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    moveTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                moveTo(event.getX(), event.getY());
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // The pattern is kept after the finger lifts and only the trailing line
                // disappears. A touch that never reached a cell reports nothing.
                boolean hadPattern = !pattern.isEmpty();
                patternInProgress = false;
                invalidate();
                if (hadPattern && onPatternListener != null) {
                    onPatternListener.onPatternCellAdded(pattern.size());
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancel clears only a drawing that is in progress; a finished pattern stays.
                if (patternInProgress) {
                    clearPattern();
                    if (onPatternListener != null) {
                        onPatternListener.onPatternStarted();
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    private void moveTo(float x, float y) {
        Cell cell = hitCell(x, y);
        if (cell != null) {
            // When the finger started outside the grid, the first cell it reaches begins the
            // drawing here, with the same onLockReset that ACTION_DOWN sends.
            if (!patternInProgress) {
                patternInProgress = true;
                if (onPatternListener != null) {
                    onPatternListener.onLockReset();
                }
            }
            addCell(cell);
        }
        // Updated even away from any cell, so the trailing line keeps following the finger.
        inProgressX = x;
        inProgressY = y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Wrong colouring needs Wrong mode with error stealth off. Stealth mode hides taken cells
        // and the path, except when such a wrong pattern is shown.
        boolean wrong = displayMode == DisplayMode.Wrong && !inErrorStealthMode;
        boolean showPath = !inStealthMode || wrong;
        // Fallback circles use a quarter of the smaller cell side, while drawables use a square
        // two thirds of that side wide.
        float radius = Math.min(cellWidth(), cellHeight()) / 4f;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean taken = patternDrawLookup[row][column] && showPath;
                Drawable drawable = !taken ? cellDefault : (wrong ? cellWrong : cellSelected);
                float cx = centerX(column);
                float cy = centerY(row);
                if (drawable != null) {
                    // The cast applies to the min before the integer division: 100.0 becomes 100,
                    // divided by 3 gives 33, so the drawable fills a 66 px square around the
                    // centre.
                    int half = (int) Math.min(cellWidth(), cellHeight()) / 3;
                    drawable.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
                    drawable.draw(canvas);
                } else {
                    // Without drawables, taken cells are filled and free cells are outlined; only
                    // the taken cells of a wrong pattern use the error colour.
                    paint.setStyle(taken ? Paint.Style.FILL : Paint.Style.STROKE);
                    paint.setStrokeWidth(2f);
                    paint.setColor(taken && wrong ? lineErrorColor : lineColor);
                    canvas.drawCircle(cx, cy, radius, paint);
                }
            }
        }
        // Nothing more is drawn in stealth mode or for an empty pattern, and the later
        // pattern.get(size - 1) relies on this check.
        if (!showPath || pattern.isEmpty()) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius / 3f);
        paint.setColor(wrong ? lineErrorColor : lineColor);
        // Segments join consecutive cells in drawing order, so a filled-in middle cell shows as a
        // straight line through it.
        for (int i = 1; i < pattern.size(); i++) {
            Cell from = pattern.get(i - 1);
            Cell to = pattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), paint);
        }
        // While drawing is in progress, a last segment runs from the newest cell to the finger.
        if (patternInProgress) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), inProgressX, inProgressY, paint);
        }
    }
}
