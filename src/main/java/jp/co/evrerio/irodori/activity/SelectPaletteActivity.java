/*
 * Shows every color palette in a vertical list, loaded with getAllPalettes("ASC"), and scrolls to
 * the palette whose id came in the intent. A tap returns that palette's id to the caller under
 * PARAM_PALETTE_ID with RESULT_OK. The toolbar exit closes the screen without setting a result.
 * createAdapter and addOnItemTouchListenerOnRecyclerView are protected and overridable. The screen
 * slides up on open and slides down in finish.
 */
package jp.co.evrerio.irodori.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.adapter.SelectPaletteAdapter;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.RecyclerItemClickListener;
import jp.co.evrerio.irodori.helper.RecyclerViewItemDecoration;
import jp.co.evrerio.irodori.model.ColorPalette;
import jp.co.evrerio.irodori.view.SimpleToolbarView;
import jp.co.mirezo.ezsql.Connection;

public class SelectPaletteActivity extends AppCompatActivity {

    /**
     * Intent key for the id of the palette that is currently chosen.
     */
    public final static String ParamKeySelectedId = "selected_id";

    protected long selectedId;

    protected ArrayList<ColorPalette> colorPalettes;

    protected RecyclerView colorRecyclerView;
    protected SelectPaletteAdapter adapter;

    private SimpleToolbarView toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_up_animation, R.anim.no_change);
        setContentView(R.layout.activity_color_palette_selection);

        if (getIntent() != null) {
            // Defaults to 1 when the extra is missing; if there is no intent at all, selectedId
            // stays 0.
            selectedId = getIntent().getLongExtra(ParamKeySelectedId, 1);
        }

        toolbar = (SimpleToolbarView) findViewById(R.id.palette_toolbar);
        colorRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        colorRecyclerView.setHasFixedSize(true);
        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());

        colorRecyclerView.setLayoutManager(mLayoutManager);
        colorRecyclerView.addItemDecoration(new RecyclerViewItemDecoration(this, 1));
        colorRecyclerView.setItemAnimator(new DefaultItemAnimator());

        toolbar.setOnExitButtonClickListener(new SimpleToolbarView.OnExitButtonClickListener() {
            @Override
            public void onExit() {
                finish();
            }
        });

        colorPalettes = new ColorPalette(Connection.getInstance()).getAllPalettes("ASC");

        adapter = createAdapter();

        colorRecyclerView.setAdapter(adapter);

        addOnItemTouchListenerOnRecyclerView();

        // Linear search for the selected palette's position. Example: palette ids 3, 7, 9 with
        // selectedId 7 stop at index 1.
        int index = 0;
        for (ColorPalette p : colorPalettes) {
            if (p.getId() == selectedId) {
                break;
            }
            index++;
        }

        colorRecyclerView.scrollToPosition(index);
    }

    /**
     * Called once from onCreate after colorPalettes is loaded; overrides can rely on both
     * colorPalettes and selectedId being set.
     */
    protected SelectPaletteAdapter createAdapter() {
        return new SelectPaletteAdapter(this, colorPalettes, selectedId);
    }

    protected void addOnItemTouchListenerOnRecyclerView() {
        colorRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, colorRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions map directly onto colorPalettes, the same list the adapter shows.
                final Intent intent = new Intent();
                intent.putExtra(Constants.PARAM_PALETTE_ID, colorPalettes.get(position).getId());
                setResult(RESULT_OK, intent);

                finish();
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_change, R.anim.slide_down_animation);
    }
}
