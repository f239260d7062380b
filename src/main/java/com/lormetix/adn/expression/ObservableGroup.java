package com.lormetix.adn.expression;

import com.lormetix.adn.binding.ValueSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * A text with paths in braces, such as "{title} - {cta}": its members are the paths' expressions,
 * its value the text with each brace replaced by its member's value (empty when missing).
 */
public class ObservableGroup extends Expression {
    /**
     * Braces don't nest: the path between them holds no brace.
     */
    public static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");
    public final List<Expression> members = new ArrayList<>();

    public ObservableGroup(String text) {
        super(text);
        // Members are in text order; format pairs the n-th match with members.get(n).
        Matcher matcher = PLACEHOLDER.matcher(text);
        while (matcher.find()) members.add(new Expression(matcher.group(1)));
    }

    public List<Expression> getMembers() {
        return members;
    }

    @Override
    public Expression copy() {
        // Built from path, so members are parsed again, not shared with this group.
        return new ObservableGroup(path);
    }

    @Override
    public Object evaluate(JSONObject... data) {
        return format(member -> member.evaluate(data));
    }

    @Override
    public Object evaluate(ValueSource source) {
        return format(source::getValue);
    }

    public final String format(Function<Expression, Object> valueOf) {
        // The same pattern as the constructor, so matches and members line up one to one.
        Matcher matcher = PLACEHOLDER.matcher(path);
        StringBuffer text = new StringBuffer();
        for (int index = 0; matcher.find(); index++) {
            Object value = valueOf.apply(members.get(index));
            // quoteReplacement keeps $ and \ in a value literal. With only title "A", "{title} -
            // {cta}" gives "A - ".
            matcher.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        return matcher.appendTail(text).toString();
    }
}
