/*
 * Stand-in for a view that no part of this project registers (e.g. the Linux Tools call graph
 * view): a plain text area that shows the view's id until a stand-in puts content into it.
 */
package standin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class PlaceholderView extends ViewPart {
	private final String id;
	private Text text;

	PlaceholderView(String id) {
		this.id = id;
	}

	@Override
	public void createPartControl(Composite parent) {
		text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		text.setText(id);
	}

	public String getText() {
		return Workbench.ui(() -> text.getText());
	}

	public void setText(String content) {
		Workbench.ui(() -> {
			text.setText(content);
			return null;
		});
	}

	@Override
	public void setFocus() {
		text.setFocus();
	}
}
