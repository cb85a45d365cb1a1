/*
 * Holds one camera grid: a rectangular array of camera names, with each side between 1 and MAX,
 * plus an optional WxH resolution and two optional passwords. The id is the grid's 1-based place
 * in Settings.grids, so it changes when an earlier grid leaves the list. setCameras loads the ini
 * form, the UI setters edit the grid and call show, and writeIniDeclaration checks the grid and
 * writes the CameraGrid keys.
 */
package plugins.manager_settings;

import java.io.BufferedWriter;
import java.io.IOException;

// a camera grid: CameraGrid.<n> = cam, cam; cam, cam (rows separated by ';'), its id is its position n in the grid list

public class Grid extends Listable {

	static final int MAX = 6;

	String[][] cams = new String[1][1];
	private String resolution;
	private String remoteRequestPassword;
	private String trustedRequestPassword;

	Grid() {
		super(null);
	}

	@Override
	String getId() {
		// indexOf gives -1 for a grid not in the list, which yields the id "0".
		return Integer.toString(Settings.grids.indexOf(this) + 1);
	}

	@Override
	String getListLabel(String list) {
		return "Grid " + getId() + " (" + cams.length + "x" + cams[0].length + ")";
	}

	void setCameras(String grid) {
		String[] rows = grid.split(";");
		int n = 1;
		// The width is the widest row, so shorter rows leave null cells. For example, "a,b;c"
		// gives a 2x2 grid with the bottom-right cell null.
		for (String r : rows) n = Math.max(n, r.split(",").length);
		cams = new String[Math.min(rows.length, MAX)][Math.min(n, MAX)];
		for (int r = 0; r < cams.length; r++) {
			String[] cols = rows[r].split(",");
			// A blank name becomes null, meaning an empty cell.
			for (int c = 0; c < cams[r].length && c < cols.length; c++) cams[r][c] = cols[c].trim().length() == 0 ? null : cols[c].trim();
		}
	}

	void setRows(String param, String session) {
		resize(Integer.parseInt(param), cams[0].length);
		show(session);
	}

	void setColumns(String param, String session) {
		resize(cams.length, Integer.parseInt(param));
		show(session);
	}

	private void resize(int rows, int cols) {
		// Both sides are clamped to 1..MAX and the overlapping cells are kept. For example, 3x3
		// resized to 2x4 keeps the top-left 2x3 and adds a null column.
		String[][] g = new String[Math.max(1, Math.min(rows, MAX))][Math.max(1, Math.min(cols, MAX))];
		for (int r = 0; r < g.length && r < cams.length; r++)
			for (int c = 0; c < g[r].length && c < cams[r].length; c++) g[r][c] = cams[r][c];
		cams = g;
	}

	// r and c count from 1, as the UI's grid.camRC
	void setCamera(String param, int r, int c) {
		// Checking against row 0 is enough because every row has the same length.
		if (r >= 1 && r <= cams.length && c >= 1 && c <= cams[0].length) cams[r - 1][c - 1] = (param == null || param.length() == 0) ? null : param;
	}

	void setResolution(String resolution) throws InputException {
		if (resolution != null && !resolution.matches("\\d+x\\d+")) throw new InputException("Illegal resolution for Grid " + getId() + ": " + resolution);
		this.resolution = resolution;
	}

	void setResolutionWidth(String param) {
		// Width and height are edited separately, and a missing side stays empty. For example,
		// width 640 with no resolution gives "640x", and "x" alone is stored as null.
		resolution = param + "x" + (resolution == null ? "" : resolution.substring(resolution.indexOf('x') + 1));
		if (resolution.equals("x")) resolution = null;
	}

	void setResolutionHeight(String param) {
		resolution = (resolution == null ? "" : resolution.substring(0, resolution.indexOf('x'))) + "x" + param;
		if (resolution.equals("x")) resolution = null;
	}

	void setRemoteRequestPassword(String param) throws InputException {
		remoteRequestPassword = (param == null || param.length() == 0) ? null : param;
	}

	void setTrustedRequestPassword(String param) throws InputException {
		trustedRequestPassword = (param == null || param.length() == 0) ? null : param;
	}

	void show(String session) {
		Settings.uiSet("cam.selected", "visible", "false", session);
		Settings.uiSet("grid.selected", "visible", "true", session);
		Settings.uiSet("grid.list", "value", getId(), session);
		Settings.uiSet("grid.rows", "value", Integer.toString(cams.length), session);
		Settings.uiSet("grid.cols", "value", Integer.toString(cams[0].length), session);
		// All 36 cells are written so that cells outside a smaller grid are hidden and cleared.
		for (int r = 1; r <= MAX; r++) {
			for (int c = 1; c <= MAX; c++) {
				boolean in = r <= cams.length && c <= cams[0].length;
				Settings.uiSet("grid.cam" + r + c, "visible", Boolean.toString(in), session);
				Settings.uiSet("grid.cam" + r + c, "value", in && cams[r - 1][c - 1] != null ? cams[r - 1][c - 1] : "", session);
			}
		}
		// A limit of -1 keeps empty parts, so "640x" still yields a second element.
		String[] wh = (resolution == null ? "x" : resolution).split("x", -1);
		Settings.uiSet("grid.resolution.w", "value", wh[0], session);
		Settings.uiSet("grid.resolution.h", "value", wh[1], session);
		Settings.uiSet("grid.remote", "value", remoteRequestPassword == null ? "" : remoteRequestPassword, session);
		Settings.uiSet("grid.trusted", "value", trustedRequestPassword == null ? "" : trustedRequestPassword, session);
	}

	void writeIniDeclaration(BufferedWriter bw) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String[] row : cams) {
			if (sb.length() > 0) sb.append("; ");
			for (int c = 0; c < row.length; c++) {
				// These checks run even when bw is null, which allows validating without writing.
				if (row[c] != null && Settings.cameras.get(row[c]) == null) new Error("Grid " + getId() + " - unknown camera '" + row[c] + "'", this);
				sb.append(c > 0 ? ", " : "").append(row[c] == null ? "" : row[c]);
			}
		}
		if (resolution != null && !resolution.matches("\\d+x\\d+")) new Error("Grid " + getId() + " - resolution not set", this);
		if (bw == null) return;
		String key = "CameraGrid." + getId();
		// For example, rows {a, b} and {c, null} write "CameraGrid.1 = a, b; c, ".
		bw.write(key + " = " + sb + "\n");
		if (resolution != null) bw.write(key + ".Resolution = " + resolution + "\n");
		if (remoteRequestPassword != null) bw.write(key + ".RemoteRequestPassword = " + remoteRequestPassword + "\n");
		if (trustedRequestPassword != null) bw.write(key + ".TrustedRequestPassword = " + trustedRequestPassword + "\n");
	}
}
