/*
 * Stand-in for AntInstaller (org.tp23.antinstaller): shows the pages of antinstall-config.xml in a Swing window
 * (or on the console when there is no display) and hands each page's values to the installer's ResourceMapper.
 */
package org.tp23.antinstaller.runtime;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.selneren.installer.antinstaller.AntInstallerInterview;
import com.selneren.installer.antinstaller.ResourceMapper;

import org.jdom.Element;
import org.tp23.antinstaller.InstallException;
import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.renderer.swing.SizeConstants;
import org.tp23.antinstaller.renderer.swing.SwingInstallerContext;

/**
 * Walks the pages in order. {@link #run()} blocks until the last page is left, or until a progress page
 * is reached: that page then stays in the window, its bar moved by {@link SwingInstallerContext#tick()},
 * until the caller hides the window. Cancel calls the interview's abort hook.
 */
public class SwingRunner {

	private final InstallerContext ctx;
	private final List<Element> pages;
	private final SwingInstallerContext swingContext = new SwingInstallerContext();
	private final CountDownLatch done = new CountDownLatch(1);
	private volatile Throwable failure;

	private JFrame frame;
	private JPanel window;
	private JButton backButton;
	private JButton nextButton;
	private JButton cancelButton;
	private int current;
	private Map<String, Supplier<String>> fields;
	private JCheckBox licenseAccepted;

	public SwingRunner(InstallerContext ctx) {
		this.ctx = ctx;
		this.pages = ctx.getInstaller().getPages();
	}

	public SwingInstallerContext getSwingInstallerContext() {
		return swingContext;
	}

	/** @return the installer's window; without a display, a panel that is never shown */
	public Component getFrame() {
		return frame != null ? frame : window;
	}

	public void run() throws InstallException {
		if (pages.isEmpty()) {
			return;
		}
		if (GraphicsEnvironment.isHeadless()) {
			window = new JPanel();
			runConsole();
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					createFrame();
					showPage(0);
				} catch (RuntimeException e) {
					finish(e);
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			throw new InstallException("Interrupted", e);
		}
		if (failure != null) {
			throw new InstallException("Cannot show the installer pages: " + failure, failure);
		}
	}

	private void finish(Throwable error) {
		failure = error;
		done.countDown();
	}

	// ---------------------------------------------------------------- shared page logic

	private String attr(Element e, String name) {
		return e.getAttributeValue(name);
	}

	private String label(Element e) {
		String text = attr(e, "displayText");
		return text != null ? text : attr(e, "property");
	}

	private boolean isInput(Element e) {
		return attr(e, "property") != null;
	}

	private boolean isFinal(Element page) {
		return "false".equals(attr(page, "canContinue"));
	}

	/** The value an input starts with: the answer already given, else its default. */
	private String initialValue(Element e) {
		String value = ctx.getInstaller().getResultContainer().getAllProperties().get(attr(e, "property"));
		if (value != null) {
			return value;
		}
		if (File.separatorChar == '\\' && attr(e, "defaultValueWin") != null) {
			value = attr(e, "defaultValueWin");
		} else {
			value = attr(e, "defaultValue");
		}
		if ("checkbox".equals(e.getName())) {
			return String.valueOf("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value));
		}
		return value != null ? value : "";
	}

	/**
	 * Checks the values of an input page, stores them in the result container and, when the page belongs to a
	 * question, has the installer map and validate them.
	 * @return the message to show when the page is refused, or null
	 */
	String submit(Element page, Map<String, String> values) {
		for (Element e : children(page)) {
			String regex = attr(e, "regex");
			if (isInput(e) && regex != null && !values.get(attr(e, "property")).matches(regex)) {
				return "Please enter a valid value for \"" + label(e) + "\".";
			}
		}
		for (Element e : children(page)) {
			String value = values.get(attr(e, "property"));
			if ("directory".equals(e.getName()) && "true".equals(attr(e, "create")) && value.length() > 0) {
				new File(value).mkdirs();
			}
		}
		ctx.getInstaller().getResultContainer().getAllProperties().putAll(values);
		String resourceName = attr(page, "resourceName");
		if (resourceName == null) {
			return null;
		}
		try {
			ResourceMapper mapper = new ResourceMapper(ctx, resourceName);
			mapper.mapToResource();
			if (!mapper.validate()) {
				return "The values on this page are not valid.";
			}
			return null;
		} catch (Exception e) {
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
	}

	@SuppressWarnings("unchecked")
	private List<Element> children(Element e) {
		return e.getChildren();
	}

	private String readResource(String resource) {
		InputStream in = resource == null ? null : SwingRunner.class.getResourceAsStream(resource);
		if (in == null) {
			return "Resource not found: " + resource;
		}
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line).append('\n');
			}
			reader.close();
		} catch (IOException e) {
			text.append(e);
		}
		return text.toString();
	}

	// ---------------------------------------------------------------- Swing

	private void createFrame() {
		try {
			UIManager.setLookAndFeel(ctx.getInstaller().getAttribute("lookAndFeel"));
		} catch (Exception e) {
			// the look and feel is not on the classpath: keep the default one
		}
		frame = new JFrame(ctx.getInstaller().getAttribute("name"));
		ImageIcon icon = image(ctx.getInstaller().getAttribute("windowIcon"));
		if (icon != null) {
			frame.setIconImage(icon.getImage());
		}
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		backButton = button("< Back", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPage(current - 1);
			}
		});
		nextButton = button("Next >", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				next();
			}
		});
		cancelButton = button("Cancel", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(backButton);
		buttons.add(nextButton);
		buttons.add(cancelButton);
		window = new JPanel(new BorderLayout());
		frame.getContentPane().add(window, BorderLayout.CENTER);
		frame.getContentPane().add(buttons, BorderLayout.SOUTH);
		String wide = ctx.getInstaller().getAttribute("wide");
		int width = wide != null ? Integer.parseInt(wide.split(":")[0].trim()) : 500;
		window.setPreferredSize(new Dimension(width, SizeConstants.PAGE_HEIGHT));
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	private JButton button(String text, ActionListener action) {
		JButton button = new JButton(text);
		button.addActionListener(action);
		return button;
	}

	private ImageIcon image(String resource) {
		URL url = resource == null ? null : SwingRunner.class.getResource(resource);
		return url != null ? new ImageIcon(url) : null;
	}

	private void showPage(int index) {
		current = index;
		Element page = pages.get(index);
		String type = attr(page, "type");
		fields = new LinkedHashMap<String, Supplier<String>>();
		window.removeAll();

		JLabel title = new JLabel(attr(page, "displayText"));
		title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
		title.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		window.add(title, BorderLayout.NORTH);
		String imageResource = attr(page, "imageResource");
		ImageIcon side = image(imageResource != null ? imageResource : ctx.getInstaller().getAttribute("defaultImageResource"));
		if (side != null && !"splash".equals(type)) {
			window.add(new JLabel(side), BorderLayout.WEST);
		}

		if ("splash".equals(type)) {
			ImageIcon splash = image(attr(page, "splashResource"));
			window.add(splash != null ? new JLabel(splash) : new JLabel(ctx.getInstaller().getAttribute("name"),
					SwingConstants.CENTER), BorderLayout.CENTER);
		} else if ("license".equals(type)) {
			JTextArea text = new JTextArea(readResource(attr(page, "resource")));
			text.setEditable(false);
			text.setLineWrap(true);
			text.setWrapStyleWord(true);
			text.setCaretPosition(0);
			licenseAccepted = new JCheckBox("I accept the terms of this license agreement");
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(new JScrollPane(text), BorderLayout.CENTER);
			panel.add(licenseAccepted, BorderLayout.SOUTH);
			window.add(panel, BorderLayout.CENTER);
		} else if ("progress".equals(type)) {
			JProgressBar bar = new JProgressBar(0, Integer.parseInt(attr(page, "showProgress") != null
					? attr(page, "showProgress") : "100"));
			bar.setStringPainted(true);
			JPanel panel = new JPanel(new BorderLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(40, 20, 20, 20));
			panel.add(bar, BorderLayout.NORTH);
			window.add(panel, BorderLayout.CENTER);
			swingContext.setProgressBar(bar);
		} else {
			JPanel form = formPanel(page);
			window.add("true".equals(attr(page, "overflow")) ? new JScrollPane(form) : form, BorderLayout.CENTER);
		}

		boolean last = index == pages.size() - 1;
		String finishText = ctx.getInstaller().getAttribute("finishButtonText");
		nextButton.setText(isFinal(page) ? "Finish" : last && finishText != null ? finishText : "Next >");
		backButton.setEnabled(index > 0 && !"progress".equals(type));
		nextButton.setEnabled(!"progress".equals(type));
		window.revalidate();
		window.repaint();
		if ("progress".equals(type)) {
			done.countDown();
		}
	}

	/** A form that wraps its text to the width of the page. */
	private static class Form extends JPanel implements Scrollable {
		private static final long serialVersionUID = 1L;

		Form() {
			super(new GridBagLayout());
		}

		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) {
			return 16;
		}

		public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) {
			return r.height;
		}

		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}

	private JTextArea note(String text, boolean bold, boolean titleSize) {
		JTextArea area = new JTextArea(text);
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setOpaque(false);
		area.setBorder(null);
		area.setFocusable(false);
		Font font = UIManager.getFont("Label.font");
		area.setFont(font.deriveFont(bold ? Font.BOLD : Font.PLAIN, titleSize ? font.getSize2D() + 2 : font.getSize2D()));
		return area;
	}

	private JPanel formPanel(Element page) {
		Form form = new Form();
		form.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridy = 0;
		for (Element e : children(page)) {
			String name = e.getName();
			c.gridx = 0;
			c.weightx = 1;
			if ("comment".equals(name) && attr(e, "explanatoryText") == null) {
				continue;
			} else if ("comment".equals(name)) {
				c.gridwidth = 2;
				form.add(note(attr(e, "explanatoryText"), "true".equals(attr(e, "bold")), "true".equals(attr(e, "title"))), c);
				c.gridy++;
				continue;
			}
			final String value = initialValue(e);
			JComponent widget;
			if ("checkbox".equals(name)) {
				final JCheckBox box = new JCheckBox(label(e), Boolean.parseBoolean(value));
				fields.put(attr(e, "property"), () -> String.valueOf(box.isSelected()));
				widget = box;
			} else if ("select".equals(name)) {
				final ButtonGroup group = new ButtonGroup();
				JPanel radios = new JPanel();
				radios.setLayout(new BoxLayout(radios, BoxLayout.Y_AXIS));
				for (Element option : children(e)) {
					JRadioButton radio = new JRadioButton(attr(option, "text"), attr(option, "value").equals(value));
					radio.setActionCommand(attr(option, "value"));
					group.add(radio);
					radios.add(radio);
				}
				fields.put(attr(e, "property"), () -> group.getSelection() != null ? group.getSelection().getActionCommand() : "");
				widget = radios;
			} else if ("large-select".equals(name)) {
				final List<Element> options = children(e);
				final JComboBox<String> combo = new JComboBox<String>();
				for (Element option : options) {
					combo.addItem(attr(option, "text"));
					if (attr(option, "value").equals(value)) {
						combo.setSelectedIndex(combo.getItemCount() - 1);
					}
				}
				fields.put(attr(e, "property"), () -> combo.getSelectedIndex() >= 0
						? attr(options.get(combo.getSelectedIndex()), "value") : "");
				widget = combo;
			} else if ("directory".equals(name) || "file".equals(name)) {
				final JTextField path = new JTextField(value);
				final boolean directory = "directory".equals(name);
				JButton browse = button("Browse...", new ActionListener() {
					public void actionPerformed(ActionEvent ev) {
						JFileChooser chooser = new JFileChooser(path.getText());
						chooser.setFileSelectionMode(directory ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
						if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
							path.setText(chooser.getSelectedFile().getAbsolutePath());
						}
					}
				});
				widget = new JPanel(new BorderLayout(4, 0));
				widget.add(path, BorderLayout.CENTER);
				widget.add(browse, BorderLayout.EAST);
				fields.put(attr(e, "property"), () -> path.getText().trim());
			} else if ("password".equals(name)) {
				final JPasswordField password = new JPasswordField(value);
				fields.put(attr(e, "property"), () -> new String(password.getPassword()));
				widget = password;
			} else {
				final JTextField text = new JTextField(value);
				fields.put(attr(e, "property"), () -> text.getText().trim());
				widget = text;
			}
			if ("checkbox".equals(name)) {
				c.gridwidth = 2;
				form.add(widget, c);
			} else {
				c.gridwidth = 1;
				c.weightx = 0;
				form.add(new JLabel(label(e)), c);
				c.gridx = 1;
				c.weightx = 1;
				form.add(widget, c);
			}
			c.gridy++;
			if (attr(e, "explanatoryText") != null) {
				c.gridx = "checkbox".equals(name) ? 0 : 1;
				c.gridwidth = "checkbox".equals(name) ? 2 : 1;
				form.add(note(attr(e, "explanatoryText"), false, false), c);
				c.gridy++;
			}
		}
		c.weighty = 1;
		c.gridwidth = 2;
		form.add(Box.createVerticalGlue(), c);
		return form;
	}

	private void next() {
		Element page = pages.get(current);
		if ("license".equals(attr(page, "type")) && !licenseAccepted.isSelected()) {
			warn("Please accept the license agreement to continue.");
			return;
		}
		if ("input".equals(attr(page, "type"))) {
			Map<String, String> values = new LinkedHashMap<String, String>();
			for (Map.Entry<String, Supplier<String>> field : fields.entrySet()) {
				values.put(field.getKey(), field.getValue().get());
			}
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			String refusal;
			try {
				refusal = submit(page, values);
			} finally {
				frame.setCursor(Cursor.getDefaultCursor());
			}
			if (refusal != null) {
				warn(refusal);
				return;
			}
		}
		if (current == pages.size() - 1) {
			backButton.setEnabled(false);
			nextButton.setEnabled(false);
			done.countDown();
		} else {
			showPage(current + 1);
		}
	}

	private void warn(String message) {
		JTextArea text = note(message, false, false);
		text.setSize(new Dimension(420, Short.MAX_VALUE));
		JOptionPane.showMessageDialog(frame, text, frame.getTitle(), JOptionPane.WARNING_MESSAGE);
	}

	/** Tells the installer to stop; before the installer works (no progress page yet) the program ends. */
	private void cancel() {
		AntInstallerInterview.setAborted();
		if (done.getCount() > 0) {
			frame.dispose();
			System.exit(1);
		}
		cancelButton.setEnabled(false);
		cancelButton.setText("Cancelling...");
	}

	// ---------------------------------------------------------------- console (no display)

	private void runConsole() throws InstallException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (Element page : pages) {
			String type = attr(page, "type");
			System.out.println("== " + (attr(page, "displayText") != null ? attr(page, "displayText") : "") + " ==");
			if ("progress".equals(type)) {
				return;
			}
			if ("license".equals(type)) {
				System.out.println(readResource(attr(page, "resource")));
				while (!read(in, "Do you accept the license agreement? (y/n)", "n").matches("(?i)y|yes")) {
					System.out.println("Please accept the license agreement to continue.");
				}
			}
			String refusal = "input".equals(type) ? "" : null;
			while (refusal != null) {
				Map<String, String> values = new LinkedHashMap<String, String>();
				for (Element e : children(page)) {
					if ("comment".equals(e.getName())) {
						if (attr(e, "explanatoryText") != null) {
							System.out.println(attr(e, "explanatoryText"));
						}
					} else {
						for (Element option : children(e)) {
							System.out.println("  " + attr(option, "value") + ": " + attr(option, "text"));
						}
						String answer = read(in, label(e), initialValue(e));
						if ("checkbox".equals(e.getName())) {
							answer = String.valueOf(answer.matches("(?i)y|yes|true"));
						}
						values.put(attr(e, "property"), answer);
					}
				}
				refusal = submit(page, values);
				if (refusal != null) {
					System.out.println(refusal);
				}
			}
		}
	}

	private String read(BufferedReader in, String prompt, String defaultValue) throws InstallException {
		System.out.print(prompt + " [" + defaultValue + "]: ");
		System.out.flush();
		String line;
		try {
			line = in.readLine();
		} catch (IOException e) {
			throw new InstallException("Cannot read the answers", e);
		}
		if (line == null) {
			throw new InstallException("No more answers: the interview was cancelled");
		}
		return line.trim().length() > 0 ? line.trim() : defaultValue;
	}
}
