/*
 * Runs a Swing editor for custom tile levels. A palette list sets the brush code, and mouse
 * presses and drags on the map panel write tiles into the three byte layers of the current
 * CustomLevel. Toolbar actions create, load, validate, save or launch that level. The parts share
 * state: New, Open and Undo replace level wholesale, dirty gates the discard prompts, and
 * checkpoint runs before each edit so Undo has a copy to restore. Reading, writing and the default
 * folder all go through CustomLevel.
 */
import desktop.assets.AssetSetup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.microedition.lcdui.Graphics;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class LevelEditor {
    private JFrame window;
    private CustomLevel level;
    private Path file;
    /**
     * dirty marks edits not yet saved and is cleared only by a successful save, by open, or right
     * after the initial blank level. syncing is raised while syncGoal writes the spinner, so the
     * goal listener does not treat that write as a user edit.
     */
    private boolean dirty, syncing;
    /**
     * zoom is the on-screen pixel size of one tile and brush is the tile code placed by a left
     * click; both start out matching the default zoom choice and the first palette entry, Wall.
     */
    private int zoom = 24, brush = 80;
    /**
     * The most recent copy sits at the head; checkpoint trims the stack to 30 entries by dropping
     * the oldest from the tail.
     */
    private final ArrayDeque<CustomLevel> undo = new ArrayDeque<CustomLevel>();
    /**
     * Preview images keyed by tile code, rebuilt by loadArt for the current world; codes without
     * an entry render as plain coloured squares.
     */
    private final Map<Integer, BufferedImage> art = new HashMap<Integer, BufferedImage>();
    private final JTextField title = new JTextField(22);
    private final JLabel status = new JLabel();
    /**
     * Diamond count stored in layer 1 of the exit tile, limited to 0 to 99.
     */
    private final JSpinner goal = new JSpinner(new SpinnerNumberModel(0,0,99,1));
    /**
     * Channel written into layer 1 of newly placed mechanism tiles; its 16 values match the 16
     * door slots used for link lines in paintComponent.
     */
    private final JSpinner channel = new JSpinner(new SpinnerNumberModel(0,0,15,1));
    // Tile codes for the palette entries below; codes from 1004 up are mechanism tiles (layer-2 type = code - 1000)
    private final int[] ids = {80, 255, 0, 1, 10, 79, 12, 1004, 1006, 1007, 1009, 1008, 4, 5};
    /**
     * Parallel to ids: list index i shows labels[i] and selects ids[i] as the brush, so both
     * arrays must keep the same order and length.
     */
    private final String[] labels = {"Wall","Empty / erase","Boulder","Diamond","Bush","Entrance (one)",
        "Exit (one)","Checkpoint","Pressure plate","Linked door","Gold key lock","Silver key lock","Gold key chest","Silver key chest"};
    private MapPanel map;

    public static void main(String[] args) throws Exception {
        // Quits without opening a window when asset setup fails; the frame itself is built on the
        // Swing event thread.
        if (!AssetSetup.ensure(null)) return;
        CustomLevel.directory();
        SwingUtilities.invokeLater(new Runnable(){public void run(){new LevelEditor().open();}});
    }

    private void open() {
        window = new JFrame("Diamond Rush — Level Editor");
        window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // Closing is handled manually so unsaved edits can cancel it: the window is disposed only
        // when discard agrees.
        window.addWindowListener(new WindowAdapter(){public void windowClosing(WindowEvent e){if(discard())window.dispose();}});
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        button(toolbar,"New",new Runnable(){public void run(){newLevel();}});
        button(toolbar,"Open",new Runnable(){public void run(){openFile();}});
        button(toolbar,"Save",new Runnable(){public void run(){save(false);}});
        button(toolbar,"Save As",new Runnable(){public void run(){save(true);}});
        // Restores the last copy without saving the current state anywhere, so there is no redo;
        // syncGoal then reloads the spinner from the restored exit tile under the syncing guard.
        button(toolbar,"Undo",new Runnable(){public void run(){if(!undo.isEmpty()){level=undo.pop();syncGoal();dirty=true;map.repaint();}}});
        // Copies the trimmed title into the level first so validate checks the name as shown; the
        // message of any exception goes to error.
        button(toolbar,"Validate",new Runnable(){public void run(){level.title=title.getText().trim();try{level.validate();JOptionPane.showMessageDialog(window,"Map structure and mechanism links are valid. Test play to check puzzle solvability.");}catch(Exception e){error(e);}}});
        // Launches only after save succeeds, so the session always runs the file just written; a
        // cancelled save dialog skips the launch.
        button(toolbar,"Test play",new Runnable(){public void run(){if(save(false))try{CustomLevels.launch(file);status.setText("Test session launched. Campaign saves are isolated.");}catch(Exception e){error(e);}}});
        button(toolbar,"Open levels folder",new Runnable(){public void run(){try{Desktop.getDesktop().open(CustomLevel.directory().toFile());}catch(Exception e){error(e);}}});

        JPanel settings = new JPanel(new FlowLayout(FlowLayout.LEFT));
        settings.add(new JLabel("Level name:")); settings.add(title);
        settings.add(new JLabel("Exit diamonds:")); settings.add(goal);
        JComboBox zoomBox = new JComboBox(new Integer[]{16,24,32,48}); zoomBox.setSelectedItem(24);
        // Only the tile size changes; resizeMap multiplies it out, e.g. a 32×18 map at 48 becomes
        // 1536×864 pixels.
        zoomBox.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){zoom=(Integer)zoomBox.getSelectedItem();resizeMap();}});
        settings.add(new JLabel("Link channel:")); settings.add(channel);
        settings.add(new JLabel("Tile zoom:")); settings.add(zoomBox);
        // Any text change marks the level dirty; the title is copied into the level only on
        // Validate and Save.
        title.getDocument().addDocumentListener(new DocumentListener(){public void insertUpdate(DocumentEvent e){dirty=true;}
            public void removeUpdate(DocumentEvent e){dirty=true;}public void changedUpdate(DocumentEvent e){dirty=true;}});
        // Ignored while syncGoal is setting the value; otherwise a copy is pushed before exit
        // tiles get the new count.
        goal.addChangeListener(new ChangeListener(){public void stateChanged(ChangeEvent e){if(level==null||syncing)return;checkpoint();
            // Exit tiles are found by layer 0's low byte equal to 12; the & 255 is needed because
            // the layers hold signed bytes.
            for(int i=0;i<level.layers[0].length;i++)if((level.layers[0][i]&255)==12)level.layers[1][i]=(byte)((Integer)goal.getValue()).intValue();
            dirty=true;map.repaint();}});

        JPanel north = new JPanel(new BorderLayout()); north.add(toolbar,BorderLayout.NORTH); north.add(settings,BorderLayout.SOUTH);
        window.add(north,BorderLayout.NORTH);
        JList choices = new JList(labels); choices.setSelectedIndex(0); choices.setFixedCellHeight(42);
        choices.setCellRenderer(new DefaultListCellRenderer(){public Component getListCellRendererComponent(JList<?> l,Object v,int i,boolean s,boolean f){
            // Icons are looked up in art by the entry's code, so only codes that loadArt filled
            // show a preview; the rest show text only.
            JLabel c=(JLabel)super.getListCellRendererComponent(l,v,i,s,f); BufferedImage img=art.get(Integer.valueOf(ids[i])); c.setIcon(img==null?null:new ImageIcon(img)); return c;}});
        // The index is -1 while the selection is cleared, which leaves the brush unchanged.
        choices.addListSelectionListener(new ListSelectionListener(){public void valueChanged(ListSelectionEvent e){if(choices.getSelectedIndex()>=0)brush=ids[choices.getSelectedIndex()];}});
        window.add(new JScrollPane(choices),BorderLayout.WEST);
        map = new MapPanel(); window.add(new JScrollPane(map),BorderLayout.CENTER); window.add(status,BorderLayout.SOUTH);
        // dirty is cleared after setText because the title listener has just set it.
        level = CustomLevel.blank("My first level",0,32,18); loadArt(); title.setText(level.title); dirty=false;
        resizeMap(); window.setSize(1120,760); window.setLocationRelativeTo(null); window.setVisible(true);
        status.setText("Drag to paint • Right-click erases • Entrance needs a clear route from left edge • Save validates the map");
    }
    private void button(JPanel p,String text,final Runnable action){JButton b=new JButton(text);b.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){action.run();}});p.add(b);}
    /**
     * Returns true without asking when nothing is unsaved; otherwise only a Yes answer lets the
     * caller proceed.
     */
    private boolean discard(){return !dirty||JOptionPane.showConfirmDialog(window,"Discard unsaved edits?","Level Editor",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION;}
    /**
     * Scans every cell: if several exits exist the last one wins, and with none the spinner keeps
     * its old value.
     */
    private void syncGoal(){syncing=true;try{for(int i=0;i<level.layers[0].length;i++)if((level.layers[0][i]&255)==12)goal.setValue(level.layers[1][i]&255);}finally{syncing=false;}}
    /**
     * Called before each change, not after, so the stack holds the state to return to; a null
     * level pushes nothing.
     */
    private void checkpoint(){if(level!=null){undo.push(level.copy());while(undo.size()>30)undo.removeLast();}}
    private void newLevel(){if(!discard())return;JComboBox style=new JComboBox(new String[]{"Angkor","Scotland","Tibet"});
        JSpinner w=new JSpinner(new SpinnerNumberModel(32,16,64,1));JSpinner h=new JSpinner(new SpinnerNumberModel(18,12,64,1));
        JPanel p=new JPanel(new GridLayout(3,2));p.add(new JLabel("World style"));p.add(style);p.add(new JLabel("Columns"));p.add(w);p.add(new JLabel("Rows"));p.add(h);
        if(JOptionPane.showConfirmDialog(window,p,"New level",JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION)return;
        // The style index becomes the world number; the spinner models bound the size to 16–64
        // columns and 12–64 rows.
        level=CustomLevel.blank("Untitled level",style.getSelectedIndex(),((Integer)w.getValue()).intValue(),((Integer)h.getValue()).intValue());
        // dirty is set so a fresh, never-saved level still prompts before being discarded; file is
        // cleared so Save asks for a path.
        file=null;undo.clear();title.setText(level.title);syncGoal();loadArt();dirty=true;resizeMap();}
    private JFileChooser chooser(){JFileChooser fc;try{fc=new JFileChooser(CustomLevel.directory().toFile());}catch(Exception e){fc=new JFileChooser();}
        fc.setFileFilter(new FileNameExtensionFilter("Diamond Rush custom level (*.drl)","drl"));return fc;}
    private void openFile(){if(!discard())return;JFileChooser fc=chooser();if(fc.showOpenDialog(window)!=JFileChooser.APPROVE_OPTION)return;
        // Level, file, title and undo change only after read returns, so a failing read leaves the
        // current level in place.
        try{level=CustomLevel.read(fc.getSelectedFile().toPath());file=fc.getSelectedFile().toPath();title.setText(level.title);syncGoal();undo.clear();dirty=false;loadArt();resizeMap();}catch(Exception e){error(e);}}
    /**
     * Validation runs before any dialog, so an invalid map is never written; a known file is
     * overwritten without asking unless saveAs is set.
     */
    private boolean save(boolean saveAs){level.title=title.getText().trim();try{level.validate();Path target=file;if(target==null||saveAs){JFileChooser fc=chooser();
        // The suggested name replaces every character other than letters, digits, underscore and
        // hyphen, e.g. "Cave #2" becomes Cave__2.drl.
        fc.setSelectedFile(CustomLevel.directory().resolve(level.title.replaceAll("[^A-Za-z0-9_-]","_")+".drl").toFile());
        if(fc.showSaveDialog(window)!=JFileChooser.APPROVE_OPTION)return false;target=fc.getSelectedFile().toPath();
        // The extension check ignores case, so level.DRL is kept as is while a plain "level"
        // becomes level.drl.
        if(!target.toString().toLowerCase(Locale.ROOT).endsWith(".drl"))target=Paths.get(target+".drl");
        // Only a newly chosen path is confirmed for replacement; returning false here leaves file
        // and dirty untouched.
        if(Files.exists(target)&&JOptionPane.showConfirmDialog(window,"Replace "+target.getFileName()+"?","Save level",JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)return false;}
        level.save(target);file=target;dirty=false;status.setText("Saved "+target+" — available in Extras when saved in the custom-levels folder.");return true;}
        catch(Exception e){error(e);return false;}}
    private void error(Exception e){JOptionPane.showMessageDialog(window,e.getMessage(),"Level Editor",JOptionPane.ERROR_MESSAGE);}
    /**
     * The preferred size drives the scroll pane, and revalidate is needed for the scrollbars to
     * pick up the new size.
     */
    private void resizeMap(){map.setPreferredSize(new Dimension(level.width*zoom,level.height*zoom));map.revalidate();map.repaint();}

    /**
     * SpriteSheet.pixelBuffer gets a fresh 320×320 int buffer before any sheet is read, and the world
     * number picks the sheet name. One failure skips the remaining icons but keeps those already
     * loaded.
     */
    private void loadArt(){art.clear();try{SpriteSheet.pixelBuffer=new int[320*320];String world="/"+level.world+".f";
        icon(80,world,2,0);icon(0,world,0,0);icon(1,"/cm.f",2,0);
        icon(10,world,1,0);icon(1004,"/cm.f",6,0);}catch(Exception e){status.setText("Some sprite previews unavailable; tile labels remain usable.");}}
    /**
     * Draws the given frame of sprite index from sheet into a 36×36 image at offset 6,6 and stores
     * it under tile code id, replacing any earlier preview.
     */
    private void icon(int id,String sheet,int index,int frame){SpriteSheet sprite=new SpriteSheet();sprite.load(Game.readPackEntry(sheet,index),0);sprite.buildImages(0,0,-1,-1);
        BufferedImage img=new BufferedImage(36,36,BufferedImage.TYPE_INT_ARGB);Graphics g=new Graphics(img);sprite.drawSprite(g,frame,6,6,0,0,0);g.dispose();art.put(Integer.valueOf(id),img);}

    private final class MapPanel extends JPanel {
        /**
         * A copy is pushed once per press, not per drag event, so a whole stroke undoes as one
         * step.
         */
        MapPanel(){MouseAdapter m=new MouseAdapter(){public void mousePressed(MouseEvent e){checkpoint();paintTile(e);}public void mouseDragged(MouseEvent e){paintTile(e);}};
            addMouseListener(m);addMouseMotionListener(m);}
        /**
         * Integer division maps pixels to tiles, e.g. x=100 at zoom 24 is column 4; positions
         * outside the map change nothing.
         */
        void paintTile(MouseEvent e){int tx=e.getX()/zoom,ty=e.getY()/zoom;if(tx<0||ty<0||tx>=level.width||ty>=level.height)return;
            // Holding the right button paints code 255, the erase entry, whatever the brush is.
            int v=(e.getModifiersEx()&InputEvent.BUTTON3_DOWN_MASK)!=0?255:brush;
            // entrance and exit are unique: remove the previous one before placing
            if(v==79||v==12)for(int i=0;i<level.layers[0].length;i++)if((level.layers[0][i]&255)==v){level.layers[0][i]=-1;level.layers[1][i]=-1;level.layers[2][i]=-1;}
            // Mechanism codes leave layer 0 empty, put the channel in layer 1 and the code minus
            // 1000 in layer 2, e.g. 1007 gives type 7. Checkpoint 1004 gets type 4 with no
            // channel. An exit stores the goal spinner value in layer 1.
            if(v>=1006&&v<=1009)level.tile(tx,ty,255,((Integer)channel.getValue()).intValue(),v-1000);
            else if(v==1004)level.tile(tx,ty,255,255,4);
            else level.tile(tx,ty,v,v==12?((Integer)goal.getValue()).intValue():255,
                v==79?4:(v==12?5:((v==4||v==5)?33:255)));
            dirty=true;repaint();status.setText("Tile "+tx+", "+ty+" • "+level.width+"×"+level.height+" • unsaved edits");}
        protected void paintComponent(java.awt.Graphics g){super.paintComponent(g);if(level==null)return;Rectangle b=g.getClipBounds();
            // The clip is converted to a tile range with one extra column and row, so partly
            // covered edge tiles still draw. E.g. clip x 30 to 70 at zoom 24 gives columns 1 and 2
            // (x1 = 70/24+1 = 3, exclusive).
            int x0=Math.max(0,b.x/zoom),y0=Math.max(0,b.y/zoom),x1=Math.min(level.width,(b.x+b.width)/zoom+1),y1=Math.min(level.height,(b.y+b.height)/zoom+1);
            for(int ty=y0;ty<y1;ty++)for(int tx=x0;tx<x1;tx++){int tile=level.get(0,tx,ty),type=level.get(2,tx,ty);
                g.setColor(tile==80?new Color(97,85,64):new Color(25,35,32));g.fillRect(tx*zoom,ty*zoom,zoom,zoom);
                // Previews are drawn 1.5 tiles wide, starting a quarter tile up and to the left,
                // so they overlap their neighbours and later tiles in row order paint over them.
                BufferedImage img=art.get(Integer.valueOf(tile));if(img!=null)g.drawImage(img,tx*zoom-zoom/4,ty*zoom-zoom/4,zoom*3/2,zoom*3/2,null);
                // Layer-2 type 4 shows the checkpoint preview, except on an entrance, which also
                // carries type 4.
                if(type==4&&tile!=79){img=art.get(Integer.valueOf(1004));if(img!=null)g.drawImage(img,tx*zoom,ty*zoom,zoom,zoom,null);}
                if(tile==79||tile==12){g.setColor(tile==79?Color.CYAN:Color.ORANGE);g.fillRect(tx*zoom+2,ty*zoom+2,zoom-4,zoom-4);g.setColor(Color.BLACK);g.drawString(tile==79?"S":"E",tx*zoom+zoom/3,ty*zoom+zoom*2/3);}
                // The hue is channel/16, so each of channels 0–15 gets its own colour; the letter
                // follows the type: 6 P, 7 D, 9 G, 8 S.
                if(type>=6&&type<=9){int ch=level.get(1,tx,ty);g.setColor(Color.getHSBColor(ch/16.0f,.65f,1));g.fillRect(tx*zoom+2,ty*zoom+2,zoom-4,zoom-4);g.setColor(Color.BLACK);String s=(type==6?"P":type==7?"D":type==9?"G":"S")+ch;g.drawString(s,tx*zoom+2,ty*zoom+zoom*2/3);}
                if(tile==4||tile==5){g.setColor(tile==4?Color.YELLOW:Color.LIGHT_GRAY);g.drawString("KEY",tx*zoom+1,ty*zoom+zoom*2/3);}
                g.setColor(new Color(0,0,0,70));g.drawRect(tx*zoom,ty*zoom,zoom,zoom);}
            // link each plate or lock to the first door on the same channel
            Point[] doors=new Point[16];for(int ty=0;ty<level.height;ty++)for(int tx=0;tx<level.width;tx++)if(level.get(2,tx,ty)==7){int ch=level.get(1,tx,ty);if(ch<16&&doors[ch]==null)doors[ch]=new Point(tx,ty);}
            // Lines are capped at 256 per paint. A plate or lock whose channel has no door draws
            // nothing, and only the first door found in row order on each channel gets lines.
            for(int lines=0,ty=0;ty<level.height&&lines<256;ty++)for(int tx=0;tx<level.width&&lines<256;tx++){int type=level.get(2,tx,ty),ch=level.get(1,tx,ty);
                if((type==6||type==8||type==9)&&ch<16&&doors[ch]!=null){
                    g.setColor(Color.getHSBColor(ch/16.0f,.65f,1));g.drawLine(doors[ch].x*zoom+zoom/2,doors[ch].y*zoom+zoom/2,tx*zoom+zoom/2,ty*zoom+zoom/2);lines++;}}}
    }
}
