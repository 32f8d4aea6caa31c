package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Base of the dashboard: a grid with one button per section. A tap on a button starts that
 * section's activity.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    /**
     * Columns of the grid before ColumnGridLayoutManager adjusts them to a large screen.
     */
    static final int SPAN_COUNT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        final String[] sectionIds = getSectionIds();
        final String[] sectionTitles = getResources().getStringArray(R.array.section_titles);
        RecyclerView recyclerView = findViewById(R.id.sections);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new Button(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                Button button = (Button) holder.itemView;
                button.setText(sectionTitles[position]);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Section ids are class names relative to the package, as
                        // DashboardActivity reads them.
                        startActivity(new Intent().setClassName(AndromoRecyclerActivity.this, getPackageName() + "." + sectionIds[position]));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return sectionIds.length;
            }
        });
    }

    /**
     * The ids of the dashboard's sections, each an activity class name relative to the package.
     */
    protected String[] getSectionIds() {
        return getResources().getStringArray(R.array.section_ids);
    }
}
