/*
 * Shows the bus routes around one station. onCreate reads the station id from the "object" intent
 * extra, attaches an empty CourseAdapter to the list and starts ProcessCoursesSearch. The task
 * calls TrafficService.coursesSurround off the UI thread. Its onSuccess shows or hides the no-data
 * tip and hands the result to the adapter, which draws each entry's station and course text
 * through a recycled Holder.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.traffic.CoursesNearStation;
import com.norsato.chezhang.traffic.TrafficService;

import java.util.Collections;
import java.util.List;

public class CoursesActivity extends FragmentBaseActivity implements AdapterView.OnItemClickListener {

	private TrafficService m_TrafficServie;
	private String m_StationId;
	private ListView m_LvPlans;
	private List<CoursesNearStation> m_Courses;
	private TextView m_NoDataTips;

	private CourseAdapter m_Adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.courses_page);
		initHeader("公交线路", true);
		// m_DataSource comes from FragmentBaseActivity; the service must be fetched before the
		// task starts because doInBackground reads m_TrafficServie.
		m_TrafficServie = m_DataSource.getService(TrafficService.class);
		m_StationId = this.getIntent().getStringExtra("object");
		m_LvPlans = (ListView) findViewById(R.id.lv_plans);
		m_LvPlans.setOnItemClickListener(this);
		// The adapter is attached before any data arrives; it starts on an empty list, so getCount
		// returns 0 and the list stays blank until setData.
		m_Adapter = new CourseAdapter();
		m_LvPlans.setAdapter(m_Adapter);
		m_NoDataTips = (TextView) findViewById(R.id.tv_nodata);
		// Must run after m_StationId, m_Adapter and m_NoDataTips are assigned, since the task
		// reads or writes all three; the base task also gets a null message and true flags for its
		// loading and cancel options.
		new ProcessCoursesSearch(this, null).execute(new String[] {});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	protected class ProcessCoursesSearch extends AbstractAsyncTask<String, Boolean> {

		List<CoursesNearStation> courses;

		public ProcessCoursesSearch(Activity activity, String msg) {
			super(activity, msg, true, true);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			courses = m_TrafficServie.coursesSurround(m_StationId);
			// Only a null result counts as failure; an empty list is still reported as true.
			return courses == null ? false : true;
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			// An empty result shows the tip, and the empty list is still passed on so the adapter
			// clears any earlier rows.
			m_NoDataTips.setVisibility(courses.isEmpty() ? View.VISIBLE : View.GONE);
			m_Courses = courses;
			m_Adapter.setData(m_Courses);
		}

	}
	
	private class CourseAdapter extends BaseAdapter {
        
        private List<CoursesNearStation> list = Collections.emptyList();
        
        LayoutInflater inflater = getLayoutInflater();
        
        /**
         * A null list is ignored and the previous one kept, so getCount never sees null; a
         * non-null list is stored by reference and the view is told to redraw.
         */
        public void setData(final List<CoursesNearStation> list) {
            if (list != null) {
                this.list = list;
                notifyDataSetChanged();
            }
        }
        
        @Override
        public int getCount() {
            return list.size();
        }
        
        @Override
        public CoursesNearStation getItem(final int position) {
            return list.get(position);
        }
        
        @Override
        public long getItemId(final int position) {
            // The position doubles as the id, so ids are not stable across setData calls.
            return position;
        }
        
        @Override
        public View getView(final int position, View cv, final ViewGroup parent) {
            Holder holder;
            final CoursesNearStation cns = list.get(position);
            // A row is inflated only when there is no view to recycle; its Holder is stored in the
            // tag so recycled rows skip findViewById.
            if (cv == null) {
                holder = new Holder();
                cv = inflater.inflate(R.layout.courses_item, null);
                holder.station = (TextView) cv.findViewById(R.id.tv_station);
                holder.content = (TextView) cv.findViewById(R.id.tv_courses);
                cv.setTag(holder);
            } else {
                holder = (Holder) cv.getTag();
            }
            holder.station.setText(cns.getStation());
            holder.content.setText(cns.getCourses());
            return cv;
        }
    }

    private class Holder {
        
        TextView station;
        
        TextView content;
        
    }
}
