/**
 * Parses one record: text, level, price and suffix, each ended by ",". Then comes an effect
 * count, then "type#value" pairs separated by ",". The last value takes the rest of the input.
 */
public final class SkillDescription {
    /**
     * text keeps only the first field. The suffix field goes into the displayed description but is
     * not stored on its own.
     */
    String text = new String();
    String[] lines;
    int level = 0;
    int[][] effects;
    /**
     * Holds 999 until the constructor reads the price field.
     */
    int price = 999;

    public SkillDescription(String data, int id) {
        TextReader textReader = new TextReader();
        // reset runs before setSource, and the fields are read strictly in record order, so moving
        // any of these reads would misread the record.
        textReader.reset();
        textReader.setSource(data);
        this.text = textReader.readString(",", true);
        this.level = textReader.readInt(",", true);
        this.price = textReader.readInt(",", true);
        String suffix = textReader.readString(",", true);
        // text and suffix are joined with no separator, and the effect labels are appended after
        // them.
        String description = this.text + suffix;
        int effectCount = textReader.readInt(",", true);
        // A count of 0 leaves effects empty and the description as text plus suffix. A negative
        // count throws NegativeArraySizeException.
        this.effects = new int[effectCount][2];
        int i;
        for(i = 0; i < effectCount; ++i) {
            // The last value is read with readLastInt because no "," follows it.
            if(i == effectCount-1) {
                this.effects[i][0] = textReader.readInt("#", true);
                this.effects[i][1] = textReader.readLastInt();
            }
            else {
                this.effects[i][0] = textReader.readInt("#", true);
                this.effects[i][1] = textReader.readInt(",", true);
            }

           // Each known type appends a label, its value and a space. Positive values get an
           // explicit '+', while zero and negatives print as String.valueOf gives them; for
           // example, type 7 with 15 adds '攻击+15 ' and with -3 adds '攻击-3 '. Types outside 1 to 8
           // are kept in effects but add no text, and types 2 and 6 print the same label.
           switch(this.effects[i][0]) {
                case 1: {
                    if(this.effects[i][1] > 0) {
                        description = description + "体力+" + String.valueOf(this.effects[i][1]) + " ";
                    }
                    else {
                        description = description + "体力" + String.valueOf(this.effects[i][1]) + " ";
                    }
                    break;
                }
                case 2: {
                    if(this.effects[i][1] > 0) {
                        description = description + "内力+" + String.valueOf(this.effects[i][1]) + " ";
                    }
                    else {
                        description = description + "内力" + String.valueOf(this.effects[i][1]) + " ";
                    }
                    break;
                }
                case 3: {
                    if(this.effects[i][1] > 0) {
                        description = description + "群补体力+" + String.valueOf(this.effects[i][1]) + " ";
                    }
                    else {
                        description = description + "群补体力" + String.valueOf(this.effects[i][1]) + " ";
                    }
                    break;
                }
                case 4: {
                    if(this.effects[i][1] > 0) {
                        description = description + "群补内力+" + String.valueOf(this.effects[i][1]) + " ";
                    }
                    else {
                        description = description + "群补内力" + String.valueOf(this.effects[i][1]) + " ";
                    }
                    break;
                }
                case 5: {
                    if(this.effects[i][1] > 0) {
                        description = description + "复活体力+" + String.valueOf(this.effects[i][1]) + " ";
                    }
                    else {
                        description = description + "复活体力" + String.valueOf(this.effects[i][1]) + " ";
                    }
                    break;
                }
                case 6: {
                    if(this.effects[i][1] > 0) {
                        description = description + "内力+" + String.valueOf(this.effects[i][1]) + " ";
                    }
                    else {
                        description = description + "内力" + String.valueOf(this.effects[i][1]) + " ";
                    }
                    break;
                }
                case 7: {
                    if(this.effects[i][1] > 0) {
                        description = description + "攻击+" + String.valueOf(this.effects[i][1]) + " ";
                    }
                    else {
                        description = description + "攻击" + String.valueOf(this.effects[i][1]) + " ";
                    }
                    break;
                }
                case 8: {
                    if(this.effects[i][1] > 0) {
                        description = description + "防御+" + String.valueOf(this.effects[i][1]) + " ";
                    }
                    else {
                        description = description + "防御" + String.valueOf(this.effects[i][1]) + " ";
                    }

                    break;
                }
            }
        }

        // Example: 'A,2,50,B,2,1#30,7#5' gives level 2, price 50 and the description 'AB体力+30 攻击+5
        // ', trailing space included. TextUtil.wrapText then splits it, with 180 as its width
        // argument.
        this.lines = TextUtil.wrapText(description, 180, false);
    }
}
