// The answer is the enumerator as "Name (ID)": the field's answer, else the current enumerator,
// else the one enumerator of the logged-in user; choosing another one answers with it.
var current = fieldProperties.CURRENT_ENUMERATOR;
var answer = fieldProperties.CURRENT_ANSWER
    || (current ? current.ENUMERATOR_NAME + ' (' + current.ENUMERATOR_ID + ')' : null);
var readOnly = fieldProperties.READONLY === true;
var list = document.getElementById('list');
var choices = list.getElementsByTagName('input');

function choose() {
  setAnswer(this.value);
}

for (var i = 0; i < choices.length; i++) {
  if (answer) {
    choices[i].checked = choices[i].value === answer;
  } else if (choices[i].checked) {
    answer = choices[i].value;
  }
  choices[i].disabled = readOnly;
  choices[i].onchange = choose;
}
if (answer && answer !== fieldProperties.CURRENT_ANSWER && !readOnly) {
  setAnswer(answer);
}

// The enumerators of the other users join the list.
document.getElementById('others').onclick = function () {
  var all = JSON.parse(getAllEnumerators());
  for (var i = 0; i < all.length; i++) {
    var value = all[i].ENUMERATOR_NAME + ' (' + all[i].ENUMERATOR_ID + ')';
    if (!list.querySelector('input[value="' + value.replace(/"/g, '\\"') + '"]')) {
      var label = document.createElement('label');
      var input = document.createElement('input');
      label.className = 'choice default-list-display-size default-answer-text-size';
      input.type = 'radio';
      input.name = 'enumerator';
      input.value = value;
      input.checked = value === answer;
      input.disabled = readOnly;
      input.onchange = choose;
      label.appendChild(input);
      label.appendChild(document.createTextNode(' ' + value));
      list.appendChild(label);
    }
  }
  var notFound = document.getElementById('not-found');
  if (notFound && all.length > 0) {
    notFound.style.display = 'none';
  }
  this.style.display = 'none';
};

function clearAnswer() {
  for (var i = 0; i < choices.length; i++) {
    choices[i].checked = false;
  }
  setAnswer('');
}

function setFocus() {
}

dismissProgressDialog();
