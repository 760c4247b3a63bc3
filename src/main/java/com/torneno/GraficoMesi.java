package com.torneno;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;

import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.XPositionMetric;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.androidplot.xy.YValueMarker;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Calendar;

// Grafico in-out ultimi mesi
public class GraficoMesi {
	private SimpleXYSeries dati = null;
	XYPlot plot;
	Double iMin = 0.;
	Double iMax = 0.;
	TorneNoActivity _ctx;
	View _view;

	public GraficoMesi(TorneNoActivity ctx, View view) {
		_ctx = ctx;
		_view = view;
	}

	private float dp2px(float dp) {
		// Adds 0.5 to the scaled value. For example, 2 dp at density 2.0 gives 4.5.
		return dp * _ctx.getResources().getDisplayMetrics().density + 0.5f;
	}

	public void setGraficoInOut() {

		Number[] series1Numbers = _ctx._db.getTotaliUltimiMesi();

		// Crea una serie
		dati = new SimpleXYSeries(Arrays.asList(series1Numbers),
				SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "$");
		plot = (XYPlot) _view.findViewById(R.id.aprLevelsPlot2);

		// Formatta le serie
		LineAndPointFormatter series1Format = new LineAndPointFormatter(
				Color.parseColor("#bba897"), // line color
				Color.rgb(0, 100, 0), // point color
				Color.rgb(150, 190, 150), // fill color
				null);

		/* Riempimento con gradiente */
		Paint lineFillNegative = new Paint();
		// The alpha is set before the shader. The gradient below then runs from the transparent
		// variant of the line colour to the opaque one.
		lineFillNegative.setAlpha(100);
		// The gradient spans 0 to 250 px vertically. MIRROR reflects it beyond that height rather
		// than clamping.
		lineFillNegative.setShader(new LinearGradient(0, 0, 0, 250, Color
				.parseColor("#00bba897"), Color.parseColor("#ffbba897"),
				Shader.TileMode.MIRROR));
		series1Format.setFillPaint(lineFillNegative);

		series1Format.getLinePaint().setStrokeWidth(dp2px(2));

		DisplayMetrics metrics = new DisplayMetrics();
		_ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Only an exact 800x1280 px display gets the larger vertices, label text and bottom
		// margin. Every other size uses 5 dp vertices.
		if (metrics.widthPixels == 800 && metrics.heightPixels == 1280) {
			series1Format.getVertexPaint().setStrokeWidth(dp2px(10));
			plot.getGraphWidget().getDomainLabelPaint().setTextSize(23);
			plot.getGraphWidget().getDomainOriginLabelPaint().setTextSize(23);
			plot.getGraphWidget().setMarginBottom(20);
		} else {
			series1Format.getVertexPaint().setStrokeWidth(dp2px(5));
		}

		// aggiungi la serie al grafico
		plot.clear();
		// clear() runs first, so repeated calls do not stack series on the plot.
		plot.addSeries(dati, series1Format);

		// Trova si min che max per impostare i range del grafico
		for (int i = 0; i < series1Numbers.length; i++) {
			if (i == 0) {
				// The casts require every element returned by getTotaliUltimiMesi to be a Double.
				// With an empty array the loop never runs, and iMin and iMax keep their previous
				// values (0 on the first call).
				iMin = (Double) series1Numbers[0];
				iMax = (Double) series1Numbers[0];
			}

			Double tmp = (Double) series1Numbers[i];
			if (tmp < iMin)
				iMin = tmp;
			if (tmp > iMax)
				iMax = tmp;
		}

		// imposta i limiti del range
		plot.setRangeLowerBoundary(iMin - 50, BoundaryMode.FIXED);
		// The range is padded by 50 on each side. For example, min -120 and max 300 give bounds
		// -170 to 350.
		plot.setRangeUpperBoundary(iMax + 50, BoundaryMode.FIXED);

		// spaziatura tra le label
		plot.setDomainStepValue(7);
		plot.setRangeStep(XYStepMode.SUBDIVIDE, 4);

		// Formatto asse Y
		plot.setRangeValueFormat(new DecimalFormat("0"));

		// Formatto asse X
		AsseX oXFormat = new AsseX();
		plot.setDomainValueFormat(oXFormat);

		// Background
		plot.getDomainLabelWidget().setVisible(false);
		plot.getGraphWidget().setMarginTop(10);
        plot.getGraphWidget().setMarginRight(10);
		plot.getRangeLabelWidget().setVisible(false);
		// make background of the plot transparent:
		plot.setBackgroundPaint(null);
		// remove border:
		plot.setBorderPaint(null);
		// make the grid background transparent:
		plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.TRANSPARENT);
		// make background of the graph itself transparent:
		plot.getGraphWidget().setBackgroundPaint(null);
		plot.getGraphWidget()
				.getDomainGridLinePaint()
				.setPathEffect(
						new DashPathEffect(new float[] { 1, 2, 1, 2 }, 0));
		plot.getGraphWidget()
				.getRangeGridLinePaint()
				.setPathEffect(
						new DashPathEffect(new float[] { 1, 2, 1, 2 }, 0));

		plot.getTitleWidget().pack();

		plot.getGraphWidget().getDomainOriginLabelPaint()
				.setColor(Color.parseColor("#a17d65"));
		plot.getGraphWidget().getRangeOriginLabelPaint()
				.setColor(Color.parseColor("#a17d65"));
		plot.getGraphWidget().getRangeLabelPaint()
				.setColor(Color.parseColor("#a17d65"));
		plot.getGraphWidget().getDomainLabelPaint()
				.setColor(Color.parseColor("#a17d65"));

		// disattiva il markup
		plot.setMarkupEnabled(false);

		// nasconde legenda
		plot.getLegendWidget().setVisible(false);

		// aggiungi linea zero
		plot.addMarker(new YValueMarker(0, "0.0",
				new XPositionMetric(dp2px(-20), XLayoutStyle.ABSOLUTE_FROM_LEFT),
				Color.parseColor("#a17d65"), Color.RED));
	}

	// Classe formattatore asse X
	private class AsseX extends Format {

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo,
				FieldPosition pos) {

			// The plot's ticks may fall just short of a whole index (7 comes as 6.999...), so the
			// value is rounded to the month it stands for.
			long month = Math.round(((Number) obj).doubleValue());

			Calendar c = Calendar.getInstance();
			// Maps domain index to month as getTotaliUltimiMesi fills it: index 7 is the current
			// month and index 0 is seven months earlier. add keeps the day inside a shorter month
			// and crosses into the previous year: in March, index 0 is August of last year.
			c.add(Calendar.MONTH, (int) (month - 7));

			// Only the first three characters of the localized full month name are kept.
			String sMonth = (String) DateFormat.format("MMMM", c);
			
			//accorcia stringa mesi
			if (sMonth.length() > 3)
				sMonth = sMonth.substring(0, 3);
			
			return new StringBuffer(sMonth);
		}

		@Override
		public Object parseObject(String string, ParsePosition position) {
			// Parsing is not supported, because this format is used only to draw labels.
			return null;
		}
	}

}
