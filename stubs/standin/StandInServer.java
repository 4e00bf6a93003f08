// Stand-in for a Minecraft server (see README): not a game server, only the host's part that the plug-in needs.
// It loads the plug-in from plugin.yml, keeps one world of air, and lets players act through console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {

    private record Handler(Listener listener, Method method) {
    }

    final PrintStream out;
    private final File folder;
    private final StandInWorld world = new StandInWorld();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private Map<String, Object> description;
    private JavaPlugin plugin;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."), out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                if (!server.handle(line)) return;
            } catch (RuntimeException e) {
                out.println("error: " + e);
            }
        }
        server.handle("stop");
    }

    // ==================== 插件加载 ====================
    public JavaPlugin start() throws Exception {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name));
        plugin.onEnable();
        return plugin;
    }

    @SuppressWarnings("unchecked")
    boolean permissionDefault(String permission) {
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.get("permissions");
        Map<String, Object> declared = permissions == null ? null : permissions.get(permission);
        Object value = declared == null ? null : declared.get("default");
        return Boolean.TRUE.equals(value) || "not op".equals(value);
    }

    // ==================== 控制台 ====================
    // one console line; false once the server has stopped
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        if (words.length > 1 && words[1].startsWith("/")) {
            command(player(words[0]), words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
        } else {
            switch (words[0]) {
                case "" -> { }
                // Unlike a real server, join and quit fire no join or quit event; a new player
                // starts at 0 64 0 in the single world.
                case "join" -> players.put(words[1], new StandInPlayer(this, words[1], new Location(world, 0, 64, 0)));
                case "click" -> player(words[1]).click(Integer.parseInt(words[2]));
                case "sign" -> finishSign(player(words[1]), Arrays.copyOfRange(words, 2, Math.min(words.length, 6)));
                case "move" -> player(words[1]).location = new Location(world, Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                case "die" -> callEvent(new PlayerDeathEvent(player(words[1])));
                case "quit" -> players.remove(player(words[1]).getName());
                case "deny" -> player(words[1]).denied.add(words[2]);
                case "stop" -> {
                    plugin.onDisable();
                    return false;
                }
                default -> throw new IllegalArgumentException("unknown console command: " + words[0]);
            }
        }
        while (!tasks.isEmpty()) tasks.poll().run();
        return true;
    }

    public StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player online named " + name);
        return player;
    }

    private void command(StandInPlayer player, String label, String[] args) {
        Map<?, ?> commands = (Map<?, ?>) description.get("commands");
        if (commands == null || !commands.containsKey(label)) {
            player.sendMessage("Unknown command: /" + label);
            return;
        }
        // The boolean from onCommand is dropped, so a false result sends no usage message as
        // Bukkit would, and only the exact label declared in plugin.yml matches, not its aliases.
        plugin.onCommand(player, new Command(label) { }, label, args);
    }

    private void finishSign(StandInPlayer player, String[] words) {
        StandInBlock block = player.editing;
        if (block == null) throw new IllegalStateException(player.getName() + " is not editing a sign");
        player.editing = null;
        String[] lines = {"", "", "", ""};
        System.arraycopy(words, 0, lines, 0, words.length);
        SignChangeEvent event = new SignChangeEvent(block, player, lines);
        callEvent(event);
        if (!event.isCancelled()) System.arraycopy(lines, 0, block.lines, 0, 4);
    }

    // ==================== 事件与任务 ====================
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) handlers.add(new Handler(listener, method));
        }
    }

    /**
     * Unlike Bukkit, which logs a failing handler and goes on, an exception here stops the
     * remaining handlers and reaches the console loop; handlers run in registration order.
     */
    void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("event handler failed: " + handler.method(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // runs on the next tick, once the console line that scheduled it has been handled
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        tasks.add(task);
        return new BukkitTask() { };
    }

    // ==================== 服务器 ====================
    public PluginManager getPluginManager() {
        return this;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    boolean isOnline(StandInPlayer player) {
        return players.get(player.getName()) == player;
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    /**
     * The owner is ignored and any size is accepted, whereas Bukkit keeps the holder and requires
     * a multiple of nine.
     */
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(size, title);
    }

    static class StandInInventory implements Inventory {
        final String title;
        private final ItemStack[] items;

        StandInInventory(int size, String title) {
            this.items = new ItemStack[size];
            this.title = title;
        }

        public int getSize() {
            return items.length;
        }

        public ItemStack getItem(int index) {
            return items[index];
        }

        public void setItem(int index, ItemStack item) {
            items[index] = item;
        }
    }

    // ==================== 世界 ====================
    static class StandInWorld implements World {
        private final Map<String, StandInBlock> blocks = new HashMap<>();

        public String getName() {
            return "world";
        }

        public Block getBlockAt(int x, int y, int z) {
            return blocks.computeIfAbsent(x + " " + y + " " + z, key -> new StandInBlock(new Location(this, x, y, z)));
        }
    }

    // a block is its own state: a sign's lines are kept on it
    static class StandInBlock implements Block, Sign {
        private final Location location;
        private Material type = Material.AIR;
        final String[] lines = {"", "", "", ""};

        StandInBlock(Location location) {
            this.location = location;
        }

        public Material getType() {
            return type;
        }

        public void setType(Material type) {
            this.type = type;
        }

        public BlockState getState() {
            return this;
        }

        public Location getLocation() {
            return location.clone();
        }

        /**
         * Writes straight to the block, so update() has nothing left to do; in Bukkit setLine
         * changes only the state snapshot until update() is called.
         */
        public void setLine(int index, String line) {
            lines[index] = line;
        }

        public boolean update() {
            return true;
        }
    }
}
