/*
 * Stand-in for Blockly for Android's com.google.blockly.android.ui.WorkspaceHelper (the library is
 * not served by any registry): the editor's workspace view, with the members this project calls
 * and what the stand-in's editor needs.
 */
package com.google.blockly.android.ui;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.blockly.android.AbstractBlocklyActivity;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.fieldview.FieldView;
import com.google.blockly.model.Block;
import com.google.blockly.model.BlockTemplate;
import com.google.blockly.model.Connection;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldLabel;
import com.google.blockly.model.Input;
import com.google.blockly.model.Workspace;
import com.google.blockly.utils.BlockLoadingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws the workspace's blocks as nested views and builds each field's view: the project's own
 * {@code ui.vertical.<FieldClass>View} for its fields and a text view for labels. A tap on a block
 * marks it as the place where the next toolbox block goes; a long tap removes it (the blocks below
 * it move up).
 */
public class WorkspaceHelper {
    private static final String TAG = "WorkspaceHelper";
    private static final String FIELD_VIEW_PACKAGE = "com.google.blockly.android.ui.vertical.";

    private final AbstractBlocklyActivity mActivity;
    private final BlocklyController mController;
    private final ViewGroup mContainer;
    private final Map<String, BlockView> mViews = new HashMap<>();
    private final List<FieldView> mFieldViews = new ArrayList<>();
    private int mRenderedVersion = -1;
    private Block mSelected;

    /**
     * This stub draws every block into container itself, rebuilding all views after each change,
     * and edits the workspace on taps, with a tap to mark and a long tap to remove. Blockly for
     * Android's WorkspaceHelper does neither: there, block views are made by a view factory and
     * blocks are moved and deleted by dragging through the controller.
     */
    public WorkspaceHelper(AbstractBlocklyActivity activity, BlocklyController controller,
            ViewGroup container) {
        mActivity = activity;
        mController = controller;
        mContainer = container;
    }

    /**
     * @return the view of the block with this id, or null when no such block is shown.
     */
    public BlockView getView(String blockId) {
        if (!mViews.containsKey(blockId) && mRenderedVersion != Workspace.sStructureVersion) {
            render();
        }
        return mViews.get(blockId);
    }

    /** Rebuilds all block views from the workspace. */
    public void render() {
        for (FieldView fieldView : mFieldViews) fieldView.unlinkField();
        mFieldViews.clear();
        mViews.clear();
        mContainer.removeAllViews();
        for (Block root : mController.getWorkspace().getRootBlocks()) {
            mContainer.addView(buildChain(root));
        }
        mRenderedVersion = Workspace.sStructureVersion;
    }

    private View buildChain(Block first) {
        LinearLayout chain = new LinearLayout(mActivity);
        chain.setOrientation(LinearLayout.VERTICAL);
        for (Block block = first; block != null; block = block.getNextBlock()) {
            chain.addView(buildBlock(block));
        }
        return chain;
    }

    private BlockView buildBlock(final Block block) {
        final BlockView view = new BlockView(mActivity, block);
        mViews.put(block.getId(), view);
        view.setBlockSelected(block == mSelected);
        for (Input input : block.getInputs()) {
            LinearLayout row = new LinearLayout(mActivity);
            for (Field field : input.getFields()) {
                View fieldView = buildFieldView(field);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, view.dp(6), 0);
                row.addView(fieldView, params);
            }
            view.addView(row);
            if (input.getConnection() != null) {
                LinearLayout statement = new LinearLayout(mActivity);
                statement.setOrientation(LinearLayout.VERTICAL);
                statement.setMinimumHeight(view.dp(24));
                statement.setPadding(view.dp(24), view.dp(2), 0, view.dp(2));
                Block child = input.getConnection().getTargetBlock();
                if (child != null) statement.addView(buildChain(child));
                view.addView(statement);
            }
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelected = block;
                for (BlockView other : mViews.values()) {
                    other.setBlockSelected(other == view);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return removeBlock(block);
            }
        });
        return view;
    }

    private View buildFieldView(Field field) {
        View view;
        if (field instanceof FieldLabel) {
            view = new LabelView(mActivity);
        } else {
            try {
                view = (View) Class.forName(FIELD_VIEW_PACKAGE + field.getClass().getSimpleName() + "View")
                        .getConstructor(android.content.Context.class).newInstance(mActivity);
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "No view for " + field.getClass().getSimpleName() + ": " + e);
                TextView text = new TextView(mActivity);
                text.setText(field.getSerializedValue());
                return text;
            }
        }
        FieldView fieldView = (FieldView) view;
        fieldView.setField(field);
        fieldView.setBlocklyContoller(mController);
        mFieldViews.add(fieldView);
        return view;
    }

    /**
     * Adds a block of this type after the marked block, or into its statement input while that is
     * empty; without a marked block, at the end of the first chain.
     */
    public void addBlock(String type) {
        Block block;
        try {
            block = mController.getBlockFactory().obtainBlockFrom(new BlockTemplate().ofType(type));
        } catch (BlockLoadingException e) {
            Log.e(TAG, "Could not add block " + type, e);
            return;
        }
        Block target = mSelected;
        List<Block> roots = mController.getWorkspace().getRootBlocks();
        if (target == null || !mViews.containsKey(target.getId())) {
            target = roots.isEmpty() ? null : roots.get(0).getLastBlockInSequence();
        }
        Connection upper = null;
        if (target != null) {
            for (Input input : target.getInputs()) {
                if (input.getConnection() != null && input.getConnection().getTargetBlock() == null) {
                    upper = input.getConnection();
                    break;
                }
            }
            if (upper == null) upper = target.getNextConnection();
        }
        if (upper != null && block.getPreviousConnection() != null) {
            upper.connect(block.getPreviousConnection());
        } else {
            mController.getWorkspace().addRootBlock(block, true);
        }
        mSelected = block;
        mController.getSaveFileCallback().onFileDataChange();
        render();
    }

    private boolean removeBlock(Block block) {
        Connection previous = block.getPreviousConnection();
        if (!block.isEditable() || previous == null) return false;
        Connection upper = previous.getTargetConnection();
        Block next = block.getNextBlock();
        if (next != null) next.getPreviousConnection().disconnect();
        previous.disconnect();
        mController.getWorkspace().removeRootBlock(block);
        if (next != null) {
            if (upper != null) {
                upper.connect(next.getPreviousConnection());
            } else {
                mController.getWorkspace().addRootBlock(next, false);
            }
        }
        if (mSelected == block) mSelected = null;
        mController.getSaveFileCallback().onFileDataChange();
        render();
        return true;
    }

    /** A label's text; taps go to the listener a field view gave the label. */
    private static class LabelView extends TextView implements FieldView {
        private FieldLabel mField;
        private final Field.Observer mObserver = new Field.Observer() {
            @Override
            public void onValueChanged(Field field, String oldValue, String newValue) {
                setOnClickListener(mField.getClickListener());
            }
        };

        LabelView(AbstractBlocklyActivity context) {
            super(context);
            setTextColor(Color.WHITE);
        }

        @Override
        public Field getField() {
            return mField;
        }

        @Override
        public void setField(Field field) {
            mField = (FieldLabel) field;
            setText(mField.getText());
            mField.registerObserver(mObserver);
            if (mField.getClickListener() != null) setOnClickListener(mField.getClickListener());
        }

        @Override
        public void unlinkField() {
            mField.unregisterObserver(mObserver);
        }

        @Override
        public void setBlocklyContoller(BlocklyController controller) {
        }
    }
}
