/*
 * Parses one comma-separated line into second, sound level, pitch level and a conversation flag,
 * in that order; VAD reads the level and pitch fields.
 */
package com.torlatro.collect.audit.sensor;

class SoundSampleData {
    public double second;
    public double sound_level;
    public double pitch_level;
    public int isConversation;

    public void parseDataFromString(String line) {
         int numFieldId = 0;
         int numLastComma = 0;
         double value;
         // The loop runs up to and including line.length(), so the last field, which has no comma
         // after it, is parsed too. For example, "1.5,60,120,1" sets 1.5, 60, 120 and 1. Missing
         // trailing fields stay 0, and an empty or non-numeric field throws NumberFormatException.
         for (int i = 0; i <= line.length(); i++) {
             if ((i == line.length()) || (line.charAt(i) == ',')) {
                 value = Double.parseDouble(line.substring(numLastComma, i));

                 if (numFieldId == 0)
                     second = value;
                 else if (numFieldId == 1)
                     sound_level = value;
                 else if (numFieldId == 2)
                     pitch_level = value;
                 else if (numFieldId == 3) {
                     // The flag is parsed as a double and truncated, so "1.0" becomes 1.
                     isConversation = (int)Double.parseDouble(line.substring(numLastComma, i));
                     continue;
                 }
                 numFieldId++;
                 numLastComma = i + 1;
             }
         }
    }

    public SoundSampleData(String line) {
        parseDataFromString(line);
    }
}
