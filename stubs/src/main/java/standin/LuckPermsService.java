package standin;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.query.QueryOptions;

/**
 * Stand-in for the LuckPerms plug-in, on LuckPerms' real API: it keeps each loaded player's
 * primary group and inherited groups, and answers the API members that FlyCraft calls.
 */
public class LuckPermsService {
    private final Map<UUID, String> primaryGroups = new HashMap<>();
    private final Map<UUID, List<String>> inheritedGroups = new HashMap<>();

    /** Loads a player's data as on join: primary group "default", nothing inherited. */
    public void loadUser(UUID id) {
        primaryGroups.putIfAbsent(id, "default");
        inheritedGroups.putIfAbsent(id, new ArrayList<>());
    }

    public void setPrimaryGroup(UUID id, String group) {
        primaryGroups.put(id, group);
    }

    public void addInheritedGroup(UUID id, String group) {
        // A group added twice is listed twice here; LuckPerms keeps one parent node.
        inheritedGroups.get(id).add(group);
    }

    public LuckPerms api() {
        UserManager userManager = proxy(UserManager.class, Map.of("getUser",
                args -> primaryGroups.containsKey(args[0]) ? user((UUID) args[0]) : null));
        return proxy(LuckPerms.class, Map.of("getUserManager", args -> userManager));
    }

    private User user(UUID id) {
        return proxy(User.class, Map.of(
                "getPrimaryGroup", args -> primaryGroups.get(id),
                "getQueryOptions", args -> proxy(QueryOptions.class, Map.of()),
                "getInheritedGroups", args -> inheritedGroups.get(id).stream()
                        .map(name -> proxy(Group.class, Map.of("getName", none -> name))).toList()));
    }

    /** An instance of the API interface answering the named methods; any other call is unsupported. */
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer == null) {
                throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
            }
            return answer.apply(args);
        }));
    }
}
