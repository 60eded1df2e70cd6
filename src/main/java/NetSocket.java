import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;

/**
 * Socket console on TCP port
 */
public class NetSocket extends JFrame{
	Socket Sk=null;
	
	private JTextArea AllTxt;
	private JTextArea SendTxt;
	private JTextField Address;
	private JTextField Port;
	private JButton btnConnect;
	String add = "192.168.1.10";
	int port = 5000;
	Receive rc=null;
	private JButton btnReset;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try { // Select the Windows look and feel
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e1) {}
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					NetSocket frame = new NetSocket();
					frame.setVisible(true);
					// Starts the receive thread after the frame is shown.
					frame.init();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the GUI.
	 */
	public NetSocket() {
		setTitle("Socket connection");
		setResizable(false);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 599, 451);
		getContentPane().setLayout(null);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(0, 45, 593, 294);
		getContentPane().add(scrollPane);
		
		AllTxt = new JTextArea();
		AllTxt.setEditable(false);
		scrollPane.setViewportView(AllTxt);
		
		JScrollPane scrollPane_1 = new JScrollPane();
		scrollPane_1.setBounds(0, 340, 593, 81);
		getContentPane().add(scrollPane_1);
		
		SendTxt = new JTextArea();
		SendTxt.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				kreturn(e);
			}
		});
		SendTxt.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				kreturn2(e);
			}
		});
		scrollPane_1.setViewportView(SendTxt);
		
		btnConnect = new JButton("Connect");
		btnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				connect();
			}
		});
		btnConnect.setBounds(12, 10, 99, 25);
		getContentPane().add(btnConnect);
		
		Address = new JTextField();
		Address.setBounds(180, 10, 116, 22);
		getContentPane().add(Address);
		Address.setColumns(10);
		
		Port = new JTextField();
		Port.setBounds(342, 10, 59, 22);
		getContentPane().add(Port);
		Port.setColumns(10);
		
		Address.setText(add);		
		Port.setText(String.valueOf(port));
		
		JLabel lblAddress = new JLabel("Address");
		lblAddress.setBounds(122, 14, 56, 16);
		getContentPane().add(lblAddress);
		
		JLabel lblPort = new JLabel("Port");
		lblPort.setBounds(308, 14, 36, 16);
		getContentPane().add(lblPort);
		
		btnReset = new JButton("Clear");
		btnReset.setMargin(new Insets(2, 10, 2, 10));
		btnReset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				reset();
			}
		});
		btnReset.setBounds(427, 10, 72, 25);
		getContentPane().add(btnReset);
		
		JButton btnNewButton = new JButton("Help");
		btnNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				help();
			}
		});
		btnNewButton.setMargin(new Insets(2, 5, 2, 5));
		btnNewButton.setBounds(520, 10, 60, 25);
		getContentPane().add(btnNewButton);
		
		((DefaultCaret) AllTxt.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		
		//circular buffer
		circbuff = new LinkedList<String>();	
	}

	//initilization
	public void init() {
		rc = new Receive();
		rc.start();
	}
	
	//help popup
	public void help() {
		String message = "Connect to IP address and port. \n" +
				"Write a record on lower panel \n(local echo only if connection not established)\n"+
				"Use up&down arrows to recall previous lines\n"+
				"Message is sent when you click return\n"+
				"If you want to split line, you have to use shift+return.";			
		JOptionPane.showMessageDialog(this, message);
	}	
	
	/**
	 * Gray used to restore the button background on disconnect.
	 */
	Color sys = new Color(212,208,200);
	//connect the socket
	public void connect(){
		// With a socket open the button acts as Disconnect. Clearing the streams makes the receive
		// thread open new ones for the next socket.
		if (Sk!=null) {
			try {
				Sk.close();
				Sk=null;
				rc.in=null;
				rc.ou=null;
				btnConnect.setBackground(sys);
				btnConnect.setText("Connect");
				return;
			} catch (IOException e) {}
		}
		
		add=Address.getText();
		// A non-numeric port throws NumberFormatException here, before any socket is made.
		port=Integer.parseInt(Port.getText());
		InetSocketAddress isk = new InetSocketAddress(add,port);
		// A socket can still be set here only if the close above threw.
		if (Sk!=null) {
			try {
				Sk.close();
				Sk=null;
				rc.in=null;
				rc.ou=null;
			} catch(Exception e) {}
		}
		try {				
			Sk=new Socket();
			// Waits at most 5000 ms for the connection.
			Sk.connect(isk,5000);					
		} catch(Exception ex) {
			err(ex.getMessage());
			Sk=null;
			rc.in=null;
			rc.ou=null;
		}
		if (Sk!=null) {
			// Polls for up to 20 x 100 ms = 2 s; after a successful connect the first check
			// already passes.
			for(int i=0; i<20;i++) {
				if (Sk.isConnected()) break;
				delay(100);		
			}
			if (Sk.isConnected()) {
				echo("Connected with "+add+" : "+port+" !\n");
				btnConnect.setBackground(Color.green);
				btnConnect.setText("Disconnect");
			}else {
				echo("No connection!");				
			}
		}
	}
	
	//clear the screen
	public void reset() {
		AllTxt.setText("");
	}
	
	//error message
	public void err(String txt){
		AllTxt.append("ERROR : "+txt+"\n");
	}
	
	//echo to the main textarea
	public void echo(String txt) {
		AllTxt.append(txt);
	}
	
	//receive from socket
	public void receive(String txt) {		
		if (txt==null) return;
		AllTxt.append("> "+txt+"\n");		
	}
	
	//receive char by char
	public void receive(int b){
		if (b<0) return;
		char c=(char) b;
		// Carriage returns are shown as '^' so they stay visible.
		if (c=='\r') c='^';
		AllTxt.append(c+"");
	}
	
	//circular buffer for previous entries
	LinkedList<String> circbuff;
	
	//capture return key
	public void kreturn(KeyEvent ke) {
		// The default Enter action has already put the newline into SendTxt by the time this typed
		// event arrives, so the text read below ends with it.
		if(ke.getKeyChar() == '\n') {
			// Only Shift alone matches; Shift combined with any other modifier takes the sending
			// path.
			if (ke.getModifiers() == InputEvent.SHIFT_MASK) {
	            SendTxt.append("\n");
	      } else {
	    	  String slast = SendTxt.getText();
	    	  // The line goes out with its trailing newline; with no open stream it is only echoed
	    	  // locally.
	    	  if (rc.ou!=null) rc.ou.print(slast);  else echo(slast);
	    	  SendTxt.setText("");    	  
	    	  // The check runs before the add, so history holds at most 11 entries: at 11, one is
	    	  // dropped and one is added.
	    	  if (circbuff.size()>10) circbuff.removeFirst();
	    	  // A bare newline is not stored; stored entries have the trailing newline removed.
	    	  if (slast.length()>1) {
	    		  slast=slast.substring(0,slast.length()-1);    	  
	    		  circbuff.add(slast);
	    		  // Each new entry puts the recall position on the newest line.
	    		  pos=circbuff.size()-1;	    		
	    	  }
	      }
		}
	}
	int pos=0;
	
	//capture up/down arrow keys to recall previous entries
	public void kreturn2(KeyEvent ke) {
		if (circbuff.isEmpty()) return;
		// Up shows the entry at pos, then steps back, stopping at 0.
		if (ke.getKeyCode() ==KeyEvent.VK_UP) {
			String slast=circbuff.get(pos);
			pos--;
  	  		if (pos<0) pos=0;
			SendTxt.setText(slast);
			// Handled here: the text area must not also move its caret on the same key.
			ke.consume();
		}
		// Down shows the entry at pos, then steps forward, stopping at the last entry.
		if (ke.getKeyCode() ==KeyEvent.VK_DOWN) {
			String slast=circbuff.get(pos);
			pos++;
  	  		if (pos==circbuff.size()) pos=circbuff.size()-1;
			SendTxt.setText(slast);
			ke.consume();
		}
	}
	
	
	/**
	 * Receive thread from socket input
	 */
	class Receive extends Thread{
		BufferedReader in=null;
		PrintStream ou=null;
		
		@Override
		public void run() {
			ciclo();
		}
		/**
		 * Polls every 100 ms until a connected socket exists, then opens its streams once and
		 * reads lines. At end of stream, or when a read fails, that socket is not read again: the
		 * thread waits until Disconnect or a new Connect replaces it.
		 */
		void ciclo() {
			while(true) {
				// Read once: Disconnect may clear Sk at any moment.
				Socket sk=Sk;
				if (sk==null) {
					delay(100);
					continue;
				}
				if (!sk.isConnected()) {
					delay(100);
					continue;
				}
				if (in==null) {
					try {
						in=new BufferedReader(new InputStreamReader(sk.getInputStream()));
						ou=new PrintStream(sk.getOutputStream());
					} catch (IOException ex) {
						ex.printStackTrace();
					}									
				}	
				try {
					String s=in.readLine();
					receive(s);
					if (s==null) while (Sk==sk) delay(100);
				} catch (IOException | NullPointerException e) {
					// in is null when Disconnect cleared it or the streams could not be opened.
					// A failure is shown unless Disconnect closed the socket.
					if (!sk.isClosed()) err(e.getMessage());
					while (Sk==sk) delay(100);
				}
			}
		}
	}

	
	//milliseconds delay
	void delay(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}
	
}
